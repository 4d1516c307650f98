/*
 * Builds TransactionHistoryViewModel objects for Dagger: create stores a provider of
 * ExchangeRepository, and each get call takes a repository from that provider and hands it to
 * newInstance, which runs the view model constructor.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class TransactionHistoryViewModel_Factory implements Factory<TransactionHistoryViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private TransactionHistoryViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TransactionHistoryViewModel get() {
    // Makes a new view model on every call; whether the repository instance is shared is decided
    // by the provider.
    return newInstance(repositoryProvider.get());
  }

  public static TransactionHistoryViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider) {
    return new TransactionHistoryViewModel_Factory(repositoryProvider);
  }

  public static TransactionHistoryViewModel newInstance(ExchangeRepository repository) {
    return new TransactionHistoryViewModel(repository);
  }
}
