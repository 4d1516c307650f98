/*
 * Creates DepositViewModel for Dagger from a single ExchangeRepository provider: create stores the
 * provider, and every get fetches a repository and passes it to newInstance, which calls the
 * constructor. This factory never reuses a view model.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class DepositViewModel_Factory implements Factory<DepositViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private DepositViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DepositViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static DepositViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider) {
    return new DepositViewModel_Factory(repositoryProvider);
  }

  public static DepositViewModel newInstance(ExchangeRepository repository) {
    return new DepositViewModel(repository);
  }
}
