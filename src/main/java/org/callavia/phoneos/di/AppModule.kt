/*
 * Supplies a single AppDatabase for the app-wide Hilt singleton component, built from the
 * application context, and exposes each DAO by reading it from that shared database, so each DAO
 * is resolved only after the database provider.
 */
package org.callavia.phoneos.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.callavia.phoneos.db.AppDatabase
import org.callavia.phoneos.db.BehaviorLogDao
import org.callavia.phoneos.db.FeedbackDao
import org.callavia.phoneos.db.TransactionDao
import org.callavia.phoneos.db.dao.DAppDao

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        // The @Singleton scope caches this result, so getInstance runs once per component.
        return AppDatabase.getInstance(context)
    }

    /**
     * These DAO providers are unscoped, so every injection calls the database accessor again.
     */
    @Provides
    fun provideBehaviorLogDao(database: AppDatabase): BehaviorLogDao {
        return database.behaviorLogDao()
    }

    @Provides
    fun provideTransactionDao(database: AppDatabase): TransactionDao {
        return database.transactionDao()
    }

    @Provides
    fun provideFeedbackDao(database: AppDatabase): FeedbackDao {
        return database.feedbackDao()
    }

    @Provides
    fun provideDAppDao(database: AppDatabase): DAppDao {
        return database.dappDao()
    }
}
