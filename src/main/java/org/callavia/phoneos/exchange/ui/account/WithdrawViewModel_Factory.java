/*
 * Builds WithdrawViewModel objects for Dagger: create stores a provider of ExchangeRepository, and
 * each get call takes a repository from it and hands it to newInstance, which runs the
 * constructor.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class WithdrawViewModel_Factory implements Factory<WithdrawViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private WithdrawViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WithdrawViewModel get() {
    // Makes a new view model on every call; repository sharing is decided by the provider.
    return newInstance(repositoryProvider.get());
  }

  public static WithdrawViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider) {
    return new WithdrawViewModel_Factory(repositoryProvider);
  }

  public static WithdrawViewModel newInstance(ExchangeRepository repository) {
    return new WithdrawViewModel(repository);
  }
}
