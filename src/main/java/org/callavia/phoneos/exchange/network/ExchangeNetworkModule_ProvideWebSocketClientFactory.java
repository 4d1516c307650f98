/*
 * Derives the OkHttpClient for WebSocket use from a base client through
 * ExchangeNetworkModule.INSTANCE.provideWebSocketClient. The base is fetched from its provider on
 * every get.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideWebSocketClientFactory implements Factory<OkHttpClient> {
  // The only dependency; no interceptors are passed in, unlike the main and QuantStore client
  // factories.
  private final Provider<OkHttpClient> baseProvider;

  private ExchangeNetworkModule_ProvideWebSocketClientFactory(Provider<OkHttpClient> baseProvider) {
    this.baseProvider = baseProvider;
  }

  @Override
  public OkHttpClient get() {
    // Not cached: a new module call on every get.
    return provideWebSocketClient(baseProvider.get());
  }

  public static ExchangeNetworkModule_ProvideWebSocketClientFactory create(
      Provider<OkHttpClient> baseProvider) {
    return new ExchangeNetworkModule_ProvideWebSocketClientFactory(baseProvider);
  }

  public static OkHttpClient provideWebSocketClient(OkHttpClient base) {
    // NullPointerException if the module returns null, so get never hands out null.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideWebSocketClient(base));
  }
}
