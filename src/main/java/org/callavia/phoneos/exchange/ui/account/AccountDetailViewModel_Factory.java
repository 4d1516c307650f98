/*
 * Constructs AccountDetailViewModel for Dagger from an ExchangeRepository and an AuthManager.
 * create records the two providers, and get resolves both on each call and forwards them to
 * newInstance, which invokes the constructor. Nothing is cached, so every get yields a new view
 * model.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class AccountDetailViewModel_Factory implements Factory<AccountDetailViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  private AccountDetailViewModel_Factory(Provider<ExchangeRepository> repositoryProvider,
      Provider<AuthManager> authManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public AccountDetailViewModel get() {
    // Provider order follows the constructor signature: repository first, then the auth manager.
    return newInstance(repositoryProvider.get(), authManagerProvider.get());
  }

  public static AccountDetailViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider, Provider<AuthManager> authManagerProvider) {
    return new AccountDetailViewModel_Factory(repositoryProvider, authManagerProvider);
  }

  /**
   * Usable without the factory when both dependencies are already in hand, for example in tests.
   */
  public static AccountDetailViewModel newInstance(ExchangeRepository repository,
      AuthManager authManager) {
    return new AccountDetailViewModel(repository, authManager);
  }
}
