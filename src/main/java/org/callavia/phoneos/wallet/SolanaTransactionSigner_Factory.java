/*
 * Builds a SolanaTransactionSigner from the wallet manager, a base OkHttpClient and the wallet
 * standardization manager, each held in a Dagger Provider. create() stores the providers, get()
 * resolves all three in constructor order, and newInstance calls the constructor with them. The
 * Bitcoin and Tron signer factories take the same three dependencies in the same order.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class SolanaTransactionSigner_Factory implements Factory<SolanaTransactionSigner> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private SolanaTransactionSigner_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
  }

  @Override
  public SolanaTransactionSigner get() {
    // A new signer is made on every call. If any provider throws, the later ones are not resolved
    // and no signer is returned.
    return newInstance(walletManagerProvider.get(), baseHttpClientProvider.get(), standardizationManagerProvider.get());
  }

  public static SolanaTransactionSigner_Factory create(Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider) {
    return new SolanaTransactionSigner_Factory(walletManagerProvider, baseHttpClientProvider, standardizationManagerProvider);
  }

  public static SolanaTransactionSigner newInstance(WalletManager walletManager,
      OkHttpClient baseHttpClient, WalletStandardizationManager standardizationManager) {
    return new SolanaTransactionSigner(walletManager, baseHttpClient, standardizationManager);
  }
}
