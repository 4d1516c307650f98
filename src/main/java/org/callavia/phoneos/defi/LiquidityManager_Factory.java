/*
 * Builds LiquidityManager objects from two providers, one for ProSwapClient and one for
 * TransactionSigner. The create method only stores them. Each get call takes one value from each
 * provider and hands both to newInstance, which calls the constructor directly.
 */
package org.callavia.phoneos.defi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.TransactionSigner;

public final class LiquidityManager_Factory implements Factory<LiquidityManager> {
  private final Provider<ProSwapClient> proSwapClientProvider;

  private final Provider<TransactionSigner> transactionSignerProvider;

  private LiquidityManager_Factory(Provider<ProSwapClient> proSwapClientProvider,
      Provider<TransactionSigner> transactionSignerProvider) {
    this.proSwapClientProvider = proSwapClientProvider;
    this.transactionSignerProvider = transactionSignerProvider;
  }

  /**
   * Java evaluates arguments left to right, so the ProSwapClient provider is asked before the
   * signer provider, and each call yields a new manager.
   */
  @Override
  public LiquidityManager get() {
    return newInstance(proSwapClientProvider.get(), transactionSignerProvider.get());
  }

  public static LiquidityManager_Factory create(Provider<ProSwapClient> proSwapClientProvider,
      Provider<TransactionSigner> transactionSignerProvider) {
    return new LiquidityManager_Factory(proSwapClientProvider, transactionSignerProvider);
  }

  public static LiquidityManager newInstance(ProSwapClient proSwapClient,
      TransactionSigner transactionSigner) {
    return new LiquidityManager(proSwapClient, transactionSigner);
  }
}
