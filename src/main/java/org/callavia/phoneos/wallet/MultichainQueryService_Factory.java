/*
 * Builds a MultichainQueryService from six dependencies: the wallet manager, the Tron and Bitcoin
 * signers, a Web3j registry, a base OkHttpClient and the wallet standardization manager. create()
 * captures six providers, and get() resolves every one of them before the constructor runs;
 * newInstance forwards them unchanged. Because get() also asks the signer providers, building the
 * query service obtains a Tron signer and a Bitcoin signer. Each of those signers is constructed
 * from its own wallet manager, client and standardization manager.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class MultichainQueryService_Factory implements Factory<MultichainQueryService> {
  private final Provider<WalletManager> walletManagerProvider;

  /**
   * Resolving the signer providers runs whatever work their bindings perform, so an exception
   * thrown while obtaining either signer propagates out of this factory's get().
   */
  private final Provider<TronTransactionSigner> tronSignerProvider;

  private final Provider<BitcoinTransactionSigner> bitcoinSignerProvider;

  private final Provider<Web3jRegistry> web3jRegistryProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private MultichainQueryService_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<TronTransactionSigner> tronSignerProvider,
      Provider<BitcoinTransactionSigner> bitcoinSignerProvider,
      Provider<Web3jRegistry> web3jRegistryProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.tronSignerProvider = tronSignerProvider;
    this.bitcoinSignerProvider = bitcoinSignerProvider;
    this.web3jRegistryProvider = web3jRegistryProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
  }

  @Override
  public MultichainQueryService get() {
    // Providers are resolved left to right in constructor order. If one throws, the providers
    // after it are never asked and no service is created.
    return newInstance(walletManagerProvider.get(), tronSignerProvider.get(), bitcoinSignerProvider.get(), web3jRegistryProvider.get(), baseHttpClientProvider.get(), standardizationManagerProvider.get());
  }

  public static MultichainQueryService_Factory create(Provider<WalletManager> walletManagerProvider,
      Provider<TronTransactionSigner> tronSignerProvider,
      Provider<BitcoinTransactionSigner> bitcoinSignerProvider,
      Provider<Web3jRegistry> web3jRegistryProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    return new MultichainQueryService_Factory(walletManagerProvider, tronSignerProvider, bitcoinSignerProvider, web3jRegistryProvider, baseHttpClientProvider, standardizationManagerProvider);
  }

  public static MultichainQueryService newInstance(WalletManager walletManager,
      TronTransactionSigner tronSigner, BitcoinTransactionSigner bitcoinSigner,
      Web3jRegistry web3jRegistry, OkHttpClient baseHttpClient,
      WalletStandardizationManager standardizationManager) {
    return new MultichainQueryService(walletManager, tronSigner, bitcoinSigner, web3jRegistry, baseHttpClient, standardizationManager);
  }
}
