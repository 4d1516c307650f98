/*
 * Builds AddressBindingViewModel for Dagger: create wraps a repository provider, and each get call
 * asks that provider for an ExchangeRepository and passes it to newInstance, which calls the
 * constructor.
 */
package org.callavia.phoneos.exchange.ui.binding;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class AddressBindingViewModel_Factory implements Factory<AddressBindingViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private AddressBindingViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AddressBindingViewModel get() {
    // The provider is called on every get, so whether the repository is shared is set by its own
    // binding, not here.
    return newInstance(repositoryProvider.get());
  }

  public static AddressBindingViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider) {
    return new AddressBindingViewModel_Factory(repositoryProvider);
  }

  public static AddressBindingViewModel newInstance(ExchangeRepository repository) {
    return new AddressBindingViewModel(repository);
  }
}
