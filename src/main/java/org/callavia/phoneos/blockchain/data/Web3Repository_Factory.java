/*
 * Supplies Web3Repository instances backed by a Web3jRegistry. get() obtains the registry from its
 * provider on each call, and newInstance() wraps it in a new repository. This factory caches no
 * repository, so any sharing of the registry depends on its provider.
 */
package org.callavia.phoneos.blockchain.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.Web3jRegistry;

public final class Web3Repository_Factory implements Factory<Web3Repository> {
  private final Provider<Web3jRegistry> web3jRegistryProvider;

  private Web3Repository_Factory(Provider<Web3jRegistry> web3jRegistryProvider) {
    this.web3jRegistryProvider = web3jRegistryProvider;
  }

  @Override
  public Web3Repository get() {
    return newInstance(web3jRegistryProvider.get());
  }

  public static Web3Repository_Factory create(Provider<Web3jRegistry> web3jRegistryProvider) {
    return new Web3Repository_Factory(web3jRegistryProvider);
  }

  public static Web3Repository newInstance(Web3jRegistry web3jRegistry) {
    return new Web3Repository(web3jRegistry);
  }
}
