/*
 * Supplies SttRecorder objects to Dagger. get pulls a Context and an OkHttpClient from the stored
 * providers and passes them to newInstance, which calls the SttRecorder constructor. create is the
 * public entry point, as the constructor is private.
 */
package org.callavia.phoneos.exchange.proai;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class SttRecorder_Factory implements Factory<SttRecorder> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private SttRecorder_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public SttRecorder get() {
    // The context comes first, then the client. Every call returns a new SttRecorder.
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static SttRecorder_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new SttRecorder_Factory(contextProvider, httpClientProvider);
  }

  public static SttRecorder newInstance(Context context, OkHttpClient httpClient) {
    return new SttRecorder(context, httpClient);
  }
}
