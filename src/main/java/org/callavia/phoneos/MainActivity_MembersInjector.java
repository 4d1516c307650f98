package org.callavia.phoneos;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;
import org.callavia.phoneos.wallet.WalletManager;
import org.callavia.phoneos.wallet.lock.WalletLockState;

/**
 * Sets the three dependency fields of a MainActivity that Android has already created. The fields
 * are assigned directly from this class, so they cannot be private.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ExchangeRepository> exchangeRepoProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<WalletLockState> walletLockStateProvider;

  private MainActivity_MembersInjector(Provider<ExchangeRepository> exchangeRepoProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<WalletLockState> walletLockStateProvider) {
    this.exchangeRepoProvider = exchangeRepoProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.walletLockStateProvider = walletLockStateProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectExchangeRepo(instance, exchangeRepoProvider.get());
    injectWalletManager(instance, walletManagerProvider.get());
    injectWalletLockState(instance, walletLockStateProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<ExchangeRepository> exchangeRepoProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<WalletLockState> walletLockStateProvider) {
    return new MainActivity_MembersInjector(exchangeRepoProvider, walletManagerProvider, walletLockStateProvider);
  }

  public static void injectExchangeRepo(MainActivity instance, ExchangeRepository exchangeRepo) {
    instance.exchangeRepo = exchangeRepo;
  }

  public static void injectWalletManager(MainActivity instance, WalletManager walletManager) {
    instance.walletManager = walletManager;
  }

  public static void injectWalletLockState(MainActivity instance, WalletLockState walletLockState) {
    instance.walletLockState = walletLockState;
  }
}
