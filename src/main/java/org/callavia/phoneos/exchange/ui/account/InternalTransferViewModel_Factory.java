/*
 * Builds InternalTransferViewModel objects for Dagger: create stores a provider of
 * ExchangeRepository, and each get call takes a repository from that provider and hands it to
 * newInstance, which runs the constructor.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class InternalTransferViewModel_Factory implements Factory<InternalTransferViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private InternalTransferViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public InternalTransferViewModel get() {
    // Makes a new view model on every call; whether the repository instance is shared is decided
    // by the provider.
    return newInstance(repositoryProvider.get());
  }

  public static InternalTransferViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider) {
    return new InternalTransferViewModel_Factory(repositoryProvider);
  }

  public static InternalTransferViewModel newInstance(ExchangeRepository repository) {
    return new InternalTransferViewModel(repository);
  }
}
