/*
 * Supplies TtsPlayer objects to Dagger. A Context and an OkHttpClient are taken from the two
 * stored providers on each get and handed to newInstance, which calls the TtsPlayer constructor.
 * Factories are obtained through create.
 */
package org.callavia.phoneos.exchange.proai;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class TtsPlayer_Factory implements Factory<TtsPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private TtsPlayer_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public TtsPlayer get() {
    // Argument order is context, then client. No player is cached, so each call yields a new one.
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static TtsPlayer_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new TtsPlayer_Factory(contextProvider, httpClientProvider);
  }

  public static TtsPlayer newInstance(Context context, OkHttpClient httpClient) {
    return new TtsPlayer(context, httpClient);
  }
}
