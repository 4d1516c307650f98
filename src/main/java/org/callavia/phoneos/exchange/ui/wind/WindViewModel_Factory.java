/*
 * Builds WindViewModel objects from a single ExchangeRepository dependency. create wraps the
 * repository provider. Each get call resolves that provider and passes the result to the
 * constructor through newInstance.
 */
package org.callavia.phoneos.exchange.ui.wind;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class WindViewModel_Factory implements Factory<WindViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private WindViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call yields a new view model. The repository is whatever the provider returns at that
   * moment.
   */
  @Override
  public WindViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static WindViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider) {
    return new WindViewModel_Factory(repositoryProvider);
  }

  public static WindViewModel newInstance(ExchangeRepository repository) {
    return new WindViewModel(repository);
  }
}
