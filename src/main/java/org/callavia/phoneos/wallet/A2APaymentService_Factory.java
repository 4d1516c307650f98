/*
 * Builds an A2APaymentService around an OkHttpClient held in a Dagger Provider. create() only
 * wraps the provider, so no client is fetched until get() runs. Each get() asks the provider again
 * and constructs a new service.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class A2APaymentService_Factory implements Factory<A2APaymentService> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private A2APaymentService_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public A2APaymentService get() {
    return newInstance(baseHttpClientProvider.get());
  }

  public static A2APaymentService_Factory create(
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new A2APaymentService_Factory(baseHttpClientProvider);
  }

  public static A2APaymentService newInstance(OkHttpClient baseHttpClient) {
    return new A2APaymentService(baseHttpClient);
  }
}
