/*
 * Builds FiatTransferViewModel objects for Dagger: create stores a provider of ExchangeRepository,
 * and each get call takes a repository from it and hands it to newInstance, which runs the
 * constructor.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class FiatTransferViewModel_Factory implements Factory<FiatTransferViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private FiatTransferViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FiatTransferViewModel get() {
    // Makes a new view model on every call; whether the repository is shared is decided by the
    // provider.
    return newInstance(repositoryProvider.get());
  }

  public static FiatTransferViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider) {
    return new FiatTransferViewModel_Factory(repositoryProvider);
  }

  public static FiatTransferViewModel newInstance(ExchangeRepository repository) {
    return new FiatTransferViewModel(repository);
  }
}
