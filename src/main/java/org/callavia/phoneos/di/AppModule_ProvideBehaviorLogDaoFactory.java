/*
 * Supplies a BehaviorLogDao by handing an AppDatabase, fetched from the injected provider each
 * time get runs, to AppModule's shared INSTANCE. The static provideBehaviorLogDao lets a caller
 * that already holds a database skip the factory object.
 */
package org.callavia.phoneos.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.db.AppDatabase;
import org.callavia.phoneos.db.BehaviorLogDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ProvideBehaviorLogDaoFactory implements Factory<BehaviorLogDao> {
  // Kept unresolved until get is called, so creating the factory does not open or build the
  // database.
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideBehaviorLogDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BehaviorLogDao get() {
    return provideBehaviorLogDao(databaseProvider.get());
  }

  public static AppModule_ProvideBehaviorLogDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideBehaviorLogDaoFactory(databaseProvider);
  }

  public static BehaviorLogDao provideBehaviorLogDao(AppDatabase database) {
    // A null from the module becomes a NullPointerException here, so get never returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBehaviorLogDao(database));
  }
}
