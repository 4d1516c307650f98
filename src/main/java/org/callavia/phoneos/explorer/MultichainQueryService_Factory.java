/*
 * Builds MultichainQueryService objects from one base OkHttpClient. create stores the client
 * provider. Each get call resolves that provider and passes the client to the constructor through
 * newInstance.
 */
package org.callavia.phoneos.explorer;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class MultichainQueryService_Factory implements Factory<MultichainQueryService> {
  private final Provider<OkHttpClient> baseClientProvider;

  private MultichainQueryService_Factory(Provider<OkHttpClient> baseClientProvider) {
    this.baseClientProvider = baseClientProvider;
  }

  /**
   * Gives a new service per call, built on the client that the provider returns at that moment.
   */
  @Override
  public MultichainQueryService get() {
    return newInstance(baseClientProvider.get());
  }

  public static MultichainQueryService_Factory create(Provider<OkHttpClient> baseClientProvider) {
    return new MultichainQueryService_Factory(baseClientProvider);
  }

  /**
   * Lets code that already holds a client build the service without going through a provider.
   */
  public static MultichainQueryService newInstance(OkHttpClient baseClient) {
    return new MultichainQueryService(baseClient);
  }
}
