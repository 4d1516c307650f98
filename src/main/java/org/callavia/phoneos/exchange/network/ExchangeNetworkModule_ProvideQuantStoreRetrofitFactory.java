/*
 * Wraps an OkHttpClient from a provider into a Retrofit through
 * ExchangeNetworkModule.INSTANCE.provideQuantStoreRetrofit. The result is checked for null.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory implements Factory<Retrofit> {
  // Several factories in this package produce an OkHttpClient; which one feeds this provider is
  // fixed by the caller of create.
  private final Provider<OkHttpClient> clientProvider;

  private ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory(
      Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // The client is fetched on each call, so every get yields a new Retrofit built on whatever
    // client the provider returns.
    return provideQuantStoreRetrofit(clientProvider.get());
  }

  public static ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory(clientProvider);
  }

  public static Retrofit provideQuantStoreRetrofit(OkHttpClient client) {
    // Throws NullPointerException if the module gives back null.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideQuantStoreRetrofit(client));
  }
}
