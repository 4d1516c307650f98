/*
 * Produces DexSwapService instances from an OkHttpClient provider, resolving the client and
 * constructing a new service on each get(). SwapAggregatorService_Factory takes a DexSwapService
 * provider as its dexLegacy input.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class DexSwapService_Factory implements Factory<DexSwapService> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private DexSwapService_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public DexSwapService get() {
    return newInstance(baseHttpClientProvider.get());
  }

  public static DexSwapService_Factory create(Provider<OkHttpClient> baseHttpClientProvider) {
    return new DexSwapService_Factory(baseHttpClientProvider);
  }

  public static DexSwapService newInstance(OkHttpClient baseHttpClient) {
    return new DexSwapService(baseHttpClient);
  }
}
