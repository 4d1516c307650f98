/*
 * Builds AgentViewModel objects from a Web3Repository, a WalletRepository and an OkHttpClient.
 * create() stores one provider per dependency, and get() resolves all three on every call and
 * passes them to newInstance(). newInstance() only calls the constructor, so code outside the
 * graph can also use it with objects it already holds.
 */
package org.callavia.phoneos.ui.screen;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.blockchain.data.Web3Repository;
import org.callavia.phoneos.wallet.data.WalletRepository;

public final class AgentViewModel_Factory implements Factory<AgentViewModel> {
  private final Provider<Web3Repository> web3RepositoryProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private AgentViewModel_Factory(Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    this.web3RepositoryProvider = web3RepositoryProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public AgentViewModel get() {
    // The providers are read left to right in constructor order, and none is cached. Each view
    // model gets whatever the bindings return at that call, and an exception from any provider
    // stops construction.
    return newInstance(web3RepositoryProvider.get(), walletRepositoryProvider.get(), baseHttpClientProvider.get());
  }

  public static AgentViewModel_Factory create(
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new AgentViewModel_Factory(web3RepositoryProvider, walletRepositoryProvider, baseHttpClientProvider);
  }

  public static AgentViewModel newInstance(Web3Repository web3Repository,
      WalletRepository walletRepository, OkHttpClient baseHttpClient) {
    return new AgentViewModel(web3Repository, walletRepository, baseHttpClient);
  }
}
