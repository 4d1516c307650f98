/*
 * Builds AppDatabase for Dagger by handing a Context from the provider it was created with to
 * AppModule.provideAppDatabase. The constructor is private, so instances come only from create().
 * get() reads the provider on every call. The static provideAppDatabase can also be called
 * directly with a Context already at hand.
 */
package org.callavia.phoneos.di;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.db.AppDatabase;

/**
 * Supplies AppDatabase from the application Context provider. The singleton scope is kept by the
 * component that wraps this factory, not here.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAppDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    return provideAppDatabase(contextProvider.get());
  }

  public static AppModule_ProvideAppDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideAppDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideAppDatabase(Context context) {
    // A null from the module throws NullPointerException here, so a missing database fails at
    // injection and not at first use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppDatabase(context));
  }
}
