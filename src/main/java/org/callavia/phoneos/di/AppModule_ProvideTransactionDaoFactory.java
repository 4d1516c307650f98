/*
 * Builds TransactionDao for Dagger from whatever AppDatabase the database provider returns, by
 * passing it to AppModule.provideTransactionDao. Callers build the factory with create() and call
 * get() for each injection. Code that already holds a database can call the static
 * provideTransactionDao directly.
 */
package org.callavia.phoneos.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.db.AppDatabase;
import org.callavia.phoneos.db.TransactionDao;

/**
 * Supplies TransactionDao from the AppDatabase provider. Each get() asks that provider and the
 * module again and keeps no instance of its own.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ProvideTransactionDaoFactory implements Factory<TransactionDao> {
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideTransactionDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TransactionDao get() {
    return provideTransactionDao(databaseProvider.get());
  }

  public static AppModule_ProvideTransactionDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideTransactionDaoFactory(databaseProvider);
  }

  public static TransactionDao provideTransactionDao(AppDatabase database) {
    // If the module returns a null DAO, this throws NullPointerException instead of injecting
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTransactionDao(database));
  }
}
