/*
 * Supplies the exchange Retrofit by passing the provider's OkHttpClient to
 * ExchangeNetworkModule.provideRetrofit. The client's interceptors and timeouts therefore govern
 * every call made through it. The constructor is private, so instances come only from create().
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Supplies the exchange Retrofit built on the given OkHttpClient.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private ExchangeNetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // Nothing is cached here. Each get() runs the module's builder and returns a new Retrofit, so
    // sharing one instance depends on how the caller scopes this factory.
    return provideRetrofit(clientProvider.get());
  }

  public static ExchangeNetworkModule_ProvideRetrofitFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new ExchangeNetworkModule_ProvideRetrofitFactory(clientProvider);
  }

  // A null module result becomes a NullPointerException.
  public static Retrofit provideRetrofit(OkHttpClient client) {
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideRetrofit(client));
  }
}
