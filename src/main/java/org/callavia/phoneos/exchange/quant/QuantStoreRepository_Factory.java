/*
 * Supplies QuantStoreRepository objects to Dagger from three stored providers: a QuantStoreApi, a
 * QuantTokenApi and a QuantTokenStore. get pulls one value from each and passes them to
 * newInstance, which calls the repository constructor. create builds the factory from the
 * providers.
 */
package org.callavia.phoneos.exchange.quant;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.quant.network.QuantStoreApi;
import org.callavia.phoneos.exchange.quant.network.QuantTokenApi;
import org.callavia.phoneos.exchange.quant.network.QuantTokenStore;

public final class QuantStoreRepository_Factory implements Factory<QuantStoreRepository> {
  private final Provider<QuantStoreApi> apiProvider;

  private final Provider<QuantTokenApi> tokenApiProvider;

  private final Provider<QuantTokenStore> tokenStoreProvider;

  private QuantStoreRepository_Factory(Provider<QuantStoreApi> apiProvider,
      Provider<QuantTokenApi> tokenApiProvider, Provider<QuantTokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenApiProvider = tokenApiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public QuantStoreRepository get() {
    // The order follows the constructor: store API, token API, token store. Each call builds a new
    // repository, so whether the token store is shared depends on what its provider returns.
    return newInstance(apiProvider.get(), tokenApiProvider.get(), tokenStoreProvider.get());
  }

  public static QuantStoreRepository_Factory create(Provider<QuantStoreApi> apiProvider,
      Provider<QuantTokenApi> tokenApiProvider, Provider<QuantTokenStore> tokenStoreProvider) {
    return new QuantStoreRepository_Factory(apiProvider, tokenApiProvider, tokenStoreProvider);
  }

  public static QuantStoreRepository newInstance(QuantStoreApi api, QuantTokenApi tokenApi,
      QuantTokenStore tokenStore) {
    return new QuantStoreRepository(api, tokenApi, tokenStore);
  }
}
