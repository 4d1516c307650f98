/*
 * Creates a ProZuulApi, a type from this same package, by handing a provided Retrofit to
 * ExchangeNetworkModule.INSTANCE.provideProZuulApi and rejecting null.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideProZuulApiFactory implements Factory<ProZuulApi> {
  // Resolved lazily in get, so building the factory does not build the Retrofit.
  private final Provider<Retrofit> retrofitProvider;

  private ExchangeNetworkModule_ProvideProZuulApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ProZuulApi get() {
    // Two get calls mean two Retrofit lookups and two module calls.
    return provideProZuulApi(retrofitProvider.get());
  }

  public static ExchangeNetworkModule_ProvideProZuulApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ExchangeNetworkModule_ProvideProZuulApiFactory(retrofitProvider);
  }

  public static ProZuulApi provideProZuulApi(Retrofit retrofit) {
    // NullPointerException here if the module returns null.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideProZuulApi(retrofit));
  }
}
