/*
 * Builds FarmingService objects from one TransactionSigner provider. The get method takes a signer
 * and passes it to newInstance, so each call builds a new service.
 */
package org.callavia.phoneos.defi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.TransactionSigner;

public final class FarmingService_Factory implements Factory<FarmingService> {
  private final Provider<TransactionSigner> transactionSignerProvider;

  private FarmingService_Factory(Provider<TransactionSigner> transactionSignerProvider) {
    this.transactionSignerProvider = transactionSignerProvider;
  }

  /**
   * The provider is asked here rather than in create, so a signer is fetched only when a service
   * is requested, once per call.
   */
  @Override
  public FarmingService get() {
    return newInstance(transactionSignerProvider.get());
  }

  public static FarmingService_Factory create(
      Provider<TransactionSigner> transactionSignerProvider) {
    return new FarmingService_Factory(transactionSignerProvider);
  }

  public static FarmingService newInstance(TransactionSigner transactionSigner) {
    return new FarmingService(transactionSigner);
  }
}
