/*
 * Produces a DAppApi by passing a Retrofit from the provider to
 * ExchangeNetworkModule.INSTANCE.provideDAppApi and checking the result for null.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.dapp.DAppApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideDAppApiFactory implements Factory<DAppApi> {
  // Which Retrofit arrives here is fixed by whoever calls create; several factories in this
  // package produce Retrofit-based APIs.
  private final Provider<Retrofit> retrofitProvider;

  private ExchangeNetworkModule_ProvideDAppApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DAppApi get() {
    // The Retrofit is fetched on every call, so the API object is rebuilt each time get runs.
    return provideDAppApi(retrofitProvider.get());
  }

  public static ExchangeNetworkModule_ProvideDAppApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ExchangeNetworkModule_ProvideDAppApiFactory(retrofitProvider);
  }

  public static DAppApi provideDAppApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideDAppApi(retrofit));
  }
}
