/*
 * Defines the app's Room database over nine entity tables and exposes one DAO per area, from
 * behavior logs to dApp history. getInstance builds a single shared instance on first use and
 * hands the same object to every later caller. It is built from the application context, so no
 * shorter-lived context is held.
 */
package org.callavia.phoneos.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.callavia.phoneos.db.dao.DAppDao
import org.callavia.phoneos.db.dao.FriendDao
import org.callavia.phoneos.db.dao.GroupDao
import org.callavia.phoneos.db.dao.ProfileDao
import org.callavia.phoneos.db.entity.BehaviorLogEntity
import org.callavia.phoneos.db.entity.DAppFavoriteEntity
import org.callavia.phoneos.db.entity.DAppHistoryEntity
import org.callavia.phoneos.db.entity.FeedbackEntity
import org.callavia.phoneos.db.entity.FriendEntity
import org.callavia.phoneos.db.entity.GroupEntity
import org.callavia.phoneos.db.entity.GroupMemberEntity
import org.callavia.phoneos.db.entity.TransactionEntity
import org.callavia.phoneos.db.entity.UserProfileEntity

/**
 * Raising the version, now 4, without a Migration makes the destructive fallback drop and recreate
 * every table, so all stored rows are lost. exportSchema = false means no schema file is written.
 */
@Database(
    entities = [
        BehaviorLogEntity::class,
        TransactionEntity::class,
        FeedbackEntity::class,
        FriendEntity::class,
        GroupEntity::class,
        GroupMemberEntity::class,
        UserProfileEntity::class,
        DAppFavoriteEntity::class,
        DAppHistoryEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun behaviorLogDao(): BehaviorLogDao
    abstract fun transactionDao(): TransactionDao
    abstract fun feedbackDao(): FeedbackDao
    abstract fun friendDao(): FriendDao
    abstract fun groupDao(): GroupDao
    abstract fun profileDao(): ProfileDao
    abstract fun dappDao(): DAppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * After the first build this returns without locking. Only callers that find null enter
         * the companion lock, and the inner re-check makes sure that just one of them builds the
         * database.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so concurrent callers share one database
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "callavia_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
