/*
 * Supplies ProAIChatRepository objects to Dagger. get pulls a Context, a ProAIChatApi and an
 * AuthManager from three stored providers and passes them to newInstance, which calls the
 * repository constructor. Callers obtain a factory through create, since the constructor is
 * private.
 */
package org.callavia.phoneos.exchange.proai;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;

public final class ProAIChatRepository_Factory implements Factory<ProAIChatRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<ProAIChatApi> apiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private ProAIChatRepository_Factory(Provider<Context> appContextProvider,
      Provider<ProAIChatApi> apiProvider, Provider<AuthManager> authManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public ProAIChatRepository get() {
    // Providers are queried in constructor argument order. Each call builds a fresh repository and
    // keeps no instance.
    return newInstance(appContextProvider.get(), apiProvider.get(), authManagerProvider.get());
  }

  public static ProAIChatRepository_Factory create(Provider<Context> appContextProvider,
      Provider<ProAIChatApi> apiProvider, Provider<AuthManager> authManagerProvider) {
    return new ProAIChatRepository_Factory(appContextProvider, apiProvider, authManagerProvider);
  }

  public static ProAIChatRepository newInstance(Context appContext, ProAIChatApi api,
      AuthManager authManager) {
    return new ProAIChatRepository(appContext, api, authManager);
  }
}
