/*
 * Fills CallaViaApp's dependency fields from seven Dagger providers. create stores the providers,
 * and each injectMembers call asks every provider for one value and passes it to the matching
 * static inject method, which does the plain field assignment. The static methods share no state,
 * so a caller can also set a single field with one of them, with no provider involved.
 */
package org.callavia.phoneos;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.dapp.walletconnect.WalletConnectManager;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;
import org.callavia.phoneos.wallet.WalletManager;
import org.callavia.phoneos.wallet.data.WalletRepository;
import org.callavia.phoneos.wallet.lock.WalletLockState;
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry;

/**
 * Sets the seven dependency fields of an existing CallaViaApp and never constructs the app. The
 * fields are assigned directly from this class, so they cannot be private.
 */
public final class CallaViaApp_MembersInjector implements MembersInjector<CallaViaApp> {
  /**
   * There is one provider per injected field, and each is read only inside injectMembers. Whether
   * the app receives a shared object or a new one depends on how that provider was built, not on
   * this class.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<ExchangeRepository> exchangeRepositoryProvider;

  private final Provider<WalletConnectManager> walletConnectManagerProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<WalletLockState> walletLockStateProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<TokenRegistry> tokenRegistryProvider;

  /**
   * Private, so instances come only through create. The arguments are stored without checks, so a
   * null provider fails only later, when injectMembers calls get on it.
   */
  private CallaViaApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<ExchangeRepository> exchangeRepositoryProvider,
      Provider<WalletConnectManager> walletConnectManagerProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<WalletLockState> walletLockStateProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<TokenRegistry> tokenRegistryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.exchangeRepositoryProvider = exchangeRepositoryProvider;
    this.walletConnectManagerProvider = walletConnectManagerProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.walletLockStateProvider = walletLockStateProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.tokenRegistryProvider = tokenRegistryProvider;
  }

  /**
   * Fields are set one at a time in the fixed order below. If a provider's get throws, the fields
   * before it stay set and the later ones keep their previous values.
   */
  @Override
  public void injectMembers(CallaViaApp instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectExchangeRepository(instance, exchangeRepositoryProvider.get());
    injectWalletConnectManager(instance, walletConnectManagerProvider.get());
    injectWalletRepository(instance, walletRepositoryProvider.get());
    injectWalletLockState(instance, walletLockStateProvider.get());
    injectWalletManager(instance, walletManagerProvider.get());
    injectTokenRegistry(instance, tokenRegistryProvider.get());
  }

  /**
   * Returns a new injector on every call. The injector holds the providers but calls none of them
   * until injectMembers runs.
   */
  public static MembersInjector<CallaViaApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<ExchangeRepository> exchangeRepositoryProvider,
      Provider<WalletConnectManager> walletConnectManagerProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<WalletLockState> walletLockStateProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<TokenRegistry> tokenRegistryProvider) {
    return new CallaViaApp_MembersInjector(workerFactoryProvider, exchangeRepositoryProvider, walletConnectManagerProvider, walletRepositoryProvider, walletLockStateProvider, walletManagerProvider, tokenRegistryProvider);
  }

  /**
   * Each static inject method overwrites its field with whatever value it is given, null included,
   * and does no other work. injectMembers is made of these seven calls.
   */
  public static void injectWorkerFactory(CallaViaApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectExchangeRepository(CallaViaApp instance,
      ExchangeRepository exchangeRepository) {
    instance.exchangeRepository = exchangeRepository;
  }

  public static void injectWalletConnectManager(CallaViaApp instance,
      WalletConnectManager walletConnectManager) {
    instance.walletConnectManager = walletConnectManager;
  }

  public static void injectWalletRepository(CallaViaApp instance,
      WalletRepository walletRepository) {
    instance.walletRepository = walletRepository;
  }

  public static void injectWalletLockState(CallaViaApp instance, WalletLockState walletLockState) {
    instance.walletLockState = walletLockState;
  }

  public static void injectWalletManager(CallaViaApp instance, WalletManager walletManager) {
    instance.walletManager = walletManager;
  }

  public static void injectTokenRegistry(CallaViaApp instance, TokenRegistry tokenRegistry) {
    instance.tokenRegistry = tokenRegistry;
  }
}
