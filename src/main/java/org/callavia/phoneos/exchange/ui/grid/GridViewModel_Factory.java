/*
 * Builds GridViewModel objects for Dagger from a single ExchangeRepository provider. create()
 * wraps the provider, and get() resolves it and calls the constructor through newInstance.
 */
package org.callavia.phoneos.exchange.ui.grid;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class GridViewModel_Factory implements Factory<GridViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private GridViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GridViewModel get() {
    // Every call asks the repository provider again and returns a fresh ViewModel.
    return newInstance(repositoryProvider.get());
  }

  public static GridViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider) {
    return new GridViewModel_Factory(repositoryProvider);
  }

  public static GridViewModel newInstance(ExchangeRepository repository) {
    return new GridViewModel(repository);
  }
}
