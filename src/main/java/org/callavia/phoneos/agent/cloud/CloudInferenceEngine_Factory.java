/*
 * Builds CloudInferenceEngine objects for Dagger from a provider of the base OkHttpClient. get
 * reads the provider once per call and passes the client to newInstance, which only calls the
 * constructor. newInstance can also be called directly with a client.
 */
package org.callavia.phoneos.agent.cloud;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class CloudInferenceEngine_Factory implements Factory<CloudInferenceEngine> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private CloudInferenceEngine_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public CloudInferenceEngine get() {
    return newInstance(baseHttpClientProvider.get());
  }

  public static CloudInferenceEngine_Factory create(
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new CloudInferenceEngine_Factory(baseHttpClientProvider);
  }

  public static CloudInferenceEngine newInstance(OkHttpClient baseHttpClient) {
    return new CloudInferenceEngine(baseHttpClient);
  }
}
