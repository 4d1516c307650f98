/*
 * Performs field injection on NodeForegroundService instances that were created elsewhere rather
 * than through a constructor. injectMembers() resolves a Web3Repository from the provider at call
 * time and assigns it through injectWeb3Repository(). It must run before the service reads its
 * web3Repository field.
 */
package org.callavia.phoneos.blockchain.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.blockchain.data.Web3Repository;

public final class NodeForegroundService_MembersInjector implements MembersInjector<NodeForegroundService> {
  private final Provider<Web3Repository> web3RepositoryProvider;

  private NodeForegroundService_MembersInjector(Provider<Web3Repository> web3RepositoryProvider) {
    this.web3RepositoryProvider = web3RepositoryProvider;
  }

  @Override
  public void injectMembers(NodeForegroundService instance) {
    injectWeb3Repository(instance, web3RepositoryProvider.get());
  }

  public static MembersInjector<NodeForegroundService> create(
      Provider<Web3Repository> web3RepositoryProvider) {
    return new NodeForegroundService_MembersInjector(web3RepositoryProvider);
  }

  /**
   * Writes the field directly, so web3Repository must stay non-private. A null argument is stored
   * as is.
   */
  public static void injectWeb3Repository(NodeForegroundService instance,
      Web3Repository web3Repository) {
    instance.web3Repository = web3Repository;
  }
}
