/*
 * Builds ProSwapClient objects from a TransactionSigner provider. The create method only wraps the
 * provider, and each get call fetches a signer and builds a new client through newInstance.
 */
package org.callavia.phoneos.defi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.TransactionSigner;

public final class ProSwapClient_Factory implements Factory<ProSwapClient> {
  private final Provider<TransactionSigner> transactionSignerProvider;

  private ProSwapClient_Factory(Provider<TransactionSigner> transactionSignerProvider) {
    this.transactionSignerProvider = transactionSignerProvider;
  }

  @Override
  public ProSwapClient get() {
    return newInstance(transactionSignerProvider.get());
  }

  public static ProSwapClient_Factory create(
      Provider<TransactionSigner> transactionSignerProvider) {
    return new ProSwapClient_Factory(transactionSignerProvider);
  }

  /**
   * Lets callers build a client from a signer they already hold, without going through the
   * provider.
   */
  public static ProSwapClient newInstance(TransactionSigner transactionSigner) {
    return new ProSwapClient(transactionSigner);
  }
}
