/*
 * Builds OpenIMManager objects. Each one gets an OkHttpClient taken from the injected provider at
 * the moment get() runs, so the manager receives whatever client is bound to that type.
 */
package org.callavia.phoneos.social;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class OpenIMManager_Factory implements Factory<OpenIMManager> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private OpenIMManager_Factory(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public OpenIMManager get() {
    // The factory does no checking, so a null from the provider goes straight to the constructor.
    return newInstance(baseHttpClientProvider.get());
  }

  public static OpenIMManager_Factory create(Provider<OkHttpClient> baseHttpClientProvider) {
    return new OpenIMManager_Factory(baseHttpClientProvider);
  }

  public static OpenIMManager newInstance(OkHttpClient baseHttpClient) {
    return new OpenIMManager(baseHttpClient);
  }
}
