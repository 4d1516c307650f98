/*
 * Builds a BitcoinTransactionSigner from three Dagger-provided dependencies: the wallet manager, a
 * base OkHttpClient and the wallet standardization manager. create() stores the three providers,
 * get() resolves them in that order, and newInstance only calls the constructor. The Solana and
 * Tron signer factories take the same three dependencies in the same order.
 * MultichainQueryService_Factory takes a BitcoinTransactionSigner through a provider of its own.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class BitcoinTransactionSigner_Factory implements Factory<BitcoinTransactionSigner> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private BitcoinTransactionSigner_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
  }

  @Override
  public BitcoinTransactionSigner get() {
    // The providers are read on every call and this factory keeps no signer, so each get()
    // constructs a new one. If a provider throws, the later ones are not resolved.
    return newInstance(walletManagerProvider.get(), baseHttpClientProvider.get(), standardizationManagerProvider.get());
  }

  public static BitcoinTransactionSigner_Factory create(
      Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    return new BitcoinTransactionSigner_Factory(walletManagerProvider, baseHttpClientProvider, standardizationManagerProvider);
  }

  public static BitcoinTransactionSigner newInstance(WalletManager walletManager,
      OkHttpClient baseHttpClient, WalletStandardizationManager standardizationManager) {
    return new BitcoinTransactionSigner(walletManager, baseHttpClient, standardizationManager);
  }
}
