/*
 * Creates a QuantTokenApi from a provided Retrofit through
 * ExchangeNetworkModule.INSTANCE.provideQuantTokenApi, refusing a null result.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.quant.network.QuantTokenApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideQuantTokenApiFactory implements Factory<QuantTokenApi> {
  // The Retrofit is not inspected here; this factory passes through whatever the provider
  // supplies.
  private final Provider<Retrofit> retrofitProvider;

  private ExchangeNetworkModule_ProvideQuantTokenApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public QuantTokenApi get() {
    // Every get does a fresh Retrofit lookup and a fresh module call; nothing is stored between
    // calls.
    return provideQuantTokenApi(retrofitProvider.get());
  }

  public static ExchangeNetworkModule_ProvideQuantTokenApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ExchangeNetworkModule_ProvideQuantTokenApiFactory(retrofitProvider);
  }

  public static QuantTokenApi provideQuantTokenApi(Retrofit retrofit) {
    // This static path lets callers holding a Retrofit skip building a factory; it still applies
    // the same null check.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideQuantTokenApi(retrofit));
  }
}
