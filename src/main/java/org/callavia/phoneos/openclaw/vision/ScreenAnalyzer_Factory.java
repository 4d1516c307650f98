/*
 * Supplies ScreenAnalyzer instances to Dagger. create stores a provider for the base OkHttpClient,
 * and each get takes one client from it and builds a new analyzer through newInstance.
 */
package org.callavia.phoneos.openclaw.vision;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class ScreenAnalyzer_Factory implements Factory<ScreenAnalyzer> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private ScreenAnalyzer_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public ScreenAnalyzer get() {
    // A new analyzer is constructed on every call; it shares a client with other objects only if
    // the client provider is scoped.
    return newInstance(baseHttpClientProvider.get());
  }

  public static ScreenAnalyzer_Factory create(Provider<OkHttpClient> baseHttpClientProvider) {
    return new ScreenAnalyzer_Factory(baseHttpClientProvider);
  }

  public static ScreenAnalyzer newInstance(OkHttpClient baseHttpClient) {
    return new ScreenAnalyzer(baseHttpClient);
  }
}
