/*
 * Builds EarnViewModel for Dagger: create wraps a repository provider, and each get call asks that
 * provider for an ExchangeRepository and passes it to newInstance, which calls the constructor.
 */
package org.callavia.phoneos.exchange.ui.earn;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class EarnViewModel_Factory implements Factory<EarnViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private EarnViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EarnViewModel get() {
    // The provider is called on every get, so whether the repository is shared is set by its own
    // binding.
    return newInstance(repositoryProvider.get());
  }

  public static EarnViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider) {
    return new EarnViewModel_Factory(repositoryProvider);
  }

  public static EarnViewModel newInstance(ExchangeRepository repository) {
    return new EarnViewModel(repository);
  }
}
