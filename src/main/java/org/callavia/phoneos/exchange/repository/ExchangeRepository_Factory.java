/*
 * Builds ExchangeRepository instances for Dagger from four providers: the ProZuulApi client, the
 * AuthManager, the WebSocketManager and a base OkHttpClient. create stores the providers once when
 * the graph is wired. Each get call pulls one value from every provider and passes them to
 * newInstance, which calls the constructor directly. This class keeps no instance, so every get
 * builds a new repository unless the caller wraps the factory.
 */
package org.callavia.phoneos.exchange.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.network.ProZuulApi;
import org.callavia.phoneos.exchange.network.WebSocketManager;

public final class ExchangeRepository_Factory implements Factory<ExchangeRepository> {
  /**
   * Providers are held instead of values so that each dependency is resolved only when get runs,
   * not when the factory is built.
   */
  private final Provider<ProZuulApi> apiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<WebSocketManager> wsManagerProvider;

  private final Provider<OkHttpClient> baseOkHttpClientProvider;

  /**
   * Private so that construction goes through create.
   */
  private ExchangeRepository_Factory(Provider<ProZuulApi> apiProvider,
      Provider<AuthManager> authManagerProvider, Provider<WebSocketManager> wsManagerProvider,
      Provider<OkHttpClient> baseOkHttpClientProvider) {
    this.apiProvider = apiProvider;
    this.authManagerProvider = authManagerProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.baseOkHttpClientProvider = baseOkHttpClientProvider;
  }

  @Override
  public ExchangeRepository get() {
    // Arguments are pulled in constructor order, so a change to the ExchangeRepository constructor
    // signature must be matched here and in newInstance.
    return newInstance(apiProvider.get(), authManagerProvider.get(), wsManagerProvider.get(), baseOkHttpClientProvider.get());
  }

  public static ExchangeRepository_Factory create(Provider<ProZuulApi> apiProvider,
      Provider<AuthManager> authManagerProvider, Provider<WebSocketManager> wsManagerProvider,
      Provider<OkHttpClient> baseOkHttpClientProvider) {
    return new ExchangeRepository_Factory(apiProvider, authManagerProvider, wsManagerProvider, baseOkHttpClientProvider);
  }

  /**
   * Static so that code already holding the four dependencies can build the repository without a
   * factory instance.
   */
  public static ExchangeRepository newInstance(ProZuulApi api, AuthManager authManager,
      WebSocketManager wsManager, OkHttpClient baseOkHttpClient) {
    return new ExchangeRepository(api, authManager, wsManager, baseOkHttpClient);
  }
}
