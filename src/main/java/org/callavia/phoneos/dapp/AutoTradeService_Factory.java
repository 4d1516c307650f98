/*
 * Constructs AutoTradeService from a WalletManager and a TransactionSigner. create() holds the two
 * providers, and get() resolves them and passes them to newInstance(), which runs the constructor.
 * Every get() returns a new service; whether the manager and signer are shared depends on how
 * their providers are bound.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.TransactionSigner;
import org.callavia.phoneos.wallet.WalletManager;

public final class AutoTradeService_Factory implements Factory<AutoTradeService> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<TransactionSigner> transactionSignerProvider;

  private AutoTradeService_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<TransactionSigner> transactionSignerProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.transactionSignerProvider = transactionSignerProvider;
  }

  @Override
  public AutoTradeService get() {
    // The wallet manager is resolved before the signer, following the constructor's parameter
    // order. If either provider throws, no service is created.
    return newInstance(walletManagerProvider.get(), transactionSignerProvider.get());
  }

  public static AutoTradeService_Factory create(Provider<WalletManager> walletManagerProvider,
      Provider<TransactionSigner> transactionSignerProvider) {
    return new AutoTradeService_Factory(walletManagerProvider, transactionSignerProvider);
  }

  public static AutoTradeService newInstance(WalletManager walletManager,
      TransactionSigner transactionSigner) {
    return new AutoTradeService(walletManager, transactionSigner);
  }
}
