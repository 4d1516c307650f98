/*
 * Constructs PriceApiService from an OkHttpClient held in a Dagger Provider, resolving the client
 * only inside get(). create() returns a new factory each time, and newInstance reaches the
 * constructor directly without any provider.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class PriceApiService_Factory implements Factory<PriceApiService> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private PriceApiService_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public PriceApiService get() {
    return newInstance(baseHttpClientProvider.get());
  }

  public static PriceApiService_Factory create(Provider<OkHttpClient> baseHttpClientProvider) {
    return new PriceApiService_Factory(baseHttpClientProvider);
  }

  public static PriceApiService newInstance(OkHttpClient baseHttpClient) {
    return new PriceApiService(baseHttpClient);
  }
}
