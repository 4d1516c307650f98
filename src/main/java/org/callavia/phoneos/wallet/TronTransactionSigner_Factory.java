/*
 * Builds a TronTransactionSigner from the wallet manager, a base OkHttpClient and the wallet
 * standardization manager, each held in a Dagger Provider. create() keeps the three providers,
 * get() resolves them in constructor order, and newInstance calls the constructor.
 * MultichainQueryService_Factory takes a TronTransactionSigner through its own provider.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class TronTransactionSigner_Factory implements Factory<TronTransactionSigner> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private TronTransactionSigner_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
  }

  @Override
  public TronTransactionSigner get() {
    // Every call resolves all three providers and constructs a new signer; this factory keeps no
    // instance. An exception from a provider propagates and stops the later lookups.
    return newInstance(walletManagerProvider.get(), baseHttpClientProvider.get(), standardizationManagerProvider.get());
  }

  public static TronTransactionSigner_Factory create(Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    return new TronTransactionSigner_Factory(walletManagerProvider, baseHttpClientProvider, standardizationManagerProvider);
  }

  public static TronTransactionSigner newInstance(WalletManager walletManager,
      OkHttpClient baseHttpClient, WalletStandardizationManager standardizationManager) {
    return new TronTransactionSigner(walletManager, baseHttpClient, standardizationManager);
  }
}
