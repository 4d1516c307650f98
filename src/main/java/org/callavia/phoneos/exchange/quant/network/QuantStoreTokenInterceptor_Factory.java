/*
 * Supplies QuantStoreTokenInterceptor objects to Dagger by taking a QuantTokenStore from the
 * stored provider and passing it to the interceptor constructor through newInstance.
 */
package org.callavia.phoneos.exchange.quant.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class QuantStoreTokenInterceptor_Factory implements Factory<QuantStoreTokenInterceptor> {
  private final Provider<QuantTokenStore> tokenStoreProvider;

  private QuantStoreTokenInterceptor_Factory(Provider<QuantTokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public QuantStoreTokenInterceptor get() {
    // Builds a new interceptor on every call. Whether it sees the same token store as other users
    // depends on what tokenStoreProvider returns.
    return newInstance(tokenStoreProvider.get());
  }

  public static QuantStoreTokenInterceptor_Factory create(
      Provider<QuantTokenStore> tokenStoreProvider) {
    return new QuantStoreTokenInterceptor_Factory(tokenStoreProvider);
  }

  public static QuantStoreTokenInterceptor newInstance(QuantTokenStore tokenStore) {
    return new QuantStoreTokenInterceptor(tokenStore);
  }
}
