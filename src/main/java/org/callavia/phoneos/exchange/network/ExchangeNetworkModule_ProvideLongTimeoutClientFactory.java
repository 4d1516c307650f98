/*
 * Derives an OkHttpClient from a base client through
 * ExchangeNetworkModule.INSTANCE.provideLongTimeoutClient. The base comes from a provider each
 * time get runs, and a null result is rejected.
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
public final class ExchangeNetworkModule_ProvideLongTimeoutClientFactory implements Factory<OkHttpClient> {
  // The base client handed to the module; which settings it keeps from that base is decided by the
  // module.
  private final Provider<OkHttpClient> baseProvider;

  private ExchangeNetworkModule_ProvideLongTimeoutClientFactory(
      Provider<OkHttpClient> baseProvider) {
    this.baseProvider = baseProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base provider is asked on every call, so if it hands out distinct clients, each result
    // here starts from a different base.
    return provideLongTimeoutClient(baseProvider.get());
  }

  public static ExchangeNetworkModule_ProvideLongTimeoutClientFactory create(
      Provider<OkHttpClient> baseProvider) {
    return new ExchangeNetworkModule_ProvideLongTimeoutClientFactory(baseProvider);
  }

  public static OkHttpClient provideLongTimeoutClient(OkHttpClient base) {
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideLongTimeoutClient(base));
  }
}
