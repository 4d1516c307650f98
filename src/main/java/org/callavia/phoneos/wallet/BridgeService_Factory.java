/*
 * Creates BridgeService objects for Dagger from a single OkHttpClient provider. get() resolves the
 * client when called and passes it through newInstance to the constructor. create() builds a new
 * factory on each call rather than returning a shared one.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class BridgeService_Factory implements Factory<BridgeService> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private BridgeService_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public BridgeService get() {
    return newInstance(baseHttpClientProvider.get());
  }

  public static BridgeService_Factory create(Provider<OkHttpClient> baseHttpClientProvider) {
    return new BridgeService_Factory(baseHttpClientProvider);
  }

  public static BridgeService newInstance(OkHttpClient baseHttpClient) {
    return new BridgeService(baseHttpClient);
  }
}
