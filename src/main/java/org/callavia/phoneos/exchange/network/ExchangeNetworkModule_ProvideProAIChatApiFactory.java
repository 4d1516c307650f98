/*
 * Creates the ProAIChatApi by passing a provided Retrofit to
 * ExchangeNetworkModule.INSTANCE.provideProAIChatApi and refusing a null result.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideProAIChatApiFactory implements Factory<ProAIChatApi> {
  // Only the Retrofit dependency is held; its base address and client are whatever that Retrofit
  // was built with.
  private final Provider<Retrofit> retrofitProvider;

  private ExchangeNetworkModule_ProvideProAIChatApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ProAIChatApi get() {
    // Not cached: every get fetches a Retrofit and asks the module for a new API object.
    return provideProAIChatApi(retrofitProvider.get());
  }

  public static ExchangeNetworkModule_ProvideProAIChatApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ExchangeNetworkModule_ProvideProAIChatApiFactory(retrofitProvider);
  }

  public static ProAIChatApi provideProAIChatApi(Retrofit retrofit) {
    // Callers that already hold a Retrofit can use this static method and skip the factory.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideProAIChatApi(retrofit));
  }
}
