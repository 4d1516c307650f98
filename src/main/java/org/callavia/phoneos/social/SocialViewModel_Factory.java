/*
 * Builds SocialViewModel objects from a WalletRepository and a TransactionSigner. create()
 * captures one provider for each dependency, and get() asks both for a value and forwards them to
 * newInstance(), which calls the view-model constructor.
 */
package org.callavia.phoneos.social;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.TransactionSigner;
import org.callavia.phoneos.wallet.data.WalletRepository;

public final class SocialViewModel_Factory implements Factory<SocialViewModel> {
  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<TransactionSigner> txSignerProvider;

  private SocialViewModel_Factory(Provider<WalletRepository> walletRepositoryProvider,
      Provider<TransactionSigner> txSignerProvider) {
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.txSignerProvider = txSignerProvider;
  }

  @Override
  public SocialViewModel get() {
    // Both providers are read on every call, wallet repository first, and nothing is cached here.
    // Each view model therefore receives whatever the two bindings return at that moment, and an
    // exception from either provider stops construction.
    return newInstance(walletRepositoryProvider.get(), txSignerProvider.get());
  }

  public static SocialViewModel_Factory create(
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<TransactionSigner> txSignerProvider) {
    return new SocialViewModel_Factory(walletRepositoryProvider, txSignerProvider);
  }

  public static SocialViewModel newInstance(WalletRepository walletRepository,
      TransactionSigner txSigner) {
    return new SocialViewModel(walletRepository, txSigner);
  }
}
