/*
 * Turns an AppDatabase, obtained from a provider when get runs, into a DAppDao through AppModule's
 * INSTANCE, rejecting a null result.
 */
package org.callavia.phoneos.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.db.AppDatabase;
import org.callavia.phoneos.db.dao.DAppDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ProvideDAppDaoFactory implements Factory<DAppDao> {
  private final Provider<AppDatabase> databaseProvider;

  // Private, so instances come only from create.
  private AppModule_ProvideDAppDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DAppDao get() {
    // No caching: two get calls ask for the database twice and call the module twice.
    return provideDAppDao(databaseProvider.get());
  }

  public static AppModule_ProvideDAppDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideDAppDaoFactory(databaseProvider);
  }

  public static DAppDao provideDAppDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDAppDao(database));
  }
}
