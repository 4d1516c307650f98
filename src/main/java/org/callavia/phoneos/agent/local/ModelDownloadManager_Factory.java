/*
 * Creates ModelDownloadManager objects for Dagger from two providers: an Android Context and a
 * base OkHttpClient. get reads both providers on each call and forwards the values to newInstance,
 * which only calls the constructor.
 */
package org.callavia.phoneos.agent.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class ModelDownloadManager_Factory implements Factory<ModelDownloadManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private ModelDownloadManager_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public ModelDownloadManager get() {
    // The Context is read before the client. If the Context provider throws, the client provider
    // is never asked.
    return newInstance(contextProvider.get(), baseHttpClientProvider.get());
  }

  public static ModelDownloadManager_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new ModelDownloadManager_Factory(contextProvider, baseHttpClientProvider);
  }

  public static ModelDownloadManager newInstance(Context context, OkHttpClient baseHttpClient) {
    return new ModelDownloadManager(context, baseHttpClient);
  }
}
