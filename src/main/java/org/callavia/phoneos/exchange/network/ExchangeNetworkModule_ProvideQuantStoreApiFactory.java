/*
 * Supplies a QuantStoreApi by passing a Retrofit from the provider to
 * ExchangeNetworkModule.INSTANCE.provideQuantStoreApi. The result is checked for null before it is
 * returned.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.quant.network.QuantStoreApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideQuantStoreApiFactory implements Factory<QuantStoreApi> {
  // The Retrofit in use is chosen by the caller of create; the QuantStore Retrofit factory in this
  // package is one source of Retrofit instances.
  private final Provider<Retrofit> retrofitProvider;

  private ExchangeNetworkModule_ProvideQuantStoreApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public QuantStoreApi get() {
    // The provider is asked every time, so each get returns an API object built from whatever
    // Retrofit it hands back.
    return provideQuantStoreApi(retrofitProvider.get());
  }

  public static ExchangeNetworkModule_ProvideQuantStoreApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ExchangeNetworkModule_ProvideQuantStoreApiFactory(retrofitProvider);
  }

  public static QuantStoreApi provideQuantStoreApi(Retrofit retrofit) {
    // Usable without a factory when a Retrofit is already at hand.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideQuantStoreApi(retrofit));
  }
}
