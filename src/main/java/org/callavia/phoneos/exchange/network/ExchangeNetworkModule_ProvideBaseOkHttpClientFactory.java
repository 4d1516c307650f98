/*
 * Supplies the base OkHttpClient from ExchangeNetworkModule.INSTANCE. It has no dependencies, so a
 * single factory object, held in a nested holder class, serves every caller.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    // Sharing the factory does not share the client: each get calls the module again.
    return provideBaseOkHttpClient();
  }

  public static ExchangeNetworkModule_ProvideBaseOkHttpClientFactory create() {
    // The holder class is initialised on first access, which the JVM performs once and
    // thread-safely.
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideBaseOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideBaseOkHttpClient());
  }

  private static final class InstanceHolder {
    static final ExchangeNetworkModule_ProvideBaseOkHttpClientFactory INSTANCE = new ExchangeNetworkModule_ProvideBaseOkHttpClientFactory();
  }
}
