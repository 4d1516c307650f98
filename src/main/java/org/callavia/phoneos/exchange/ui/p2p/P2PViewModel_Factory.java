/*
 * Builds P2PViewModel objects for Dagger from a single ExchangeRepository provider. create() wraps
 * the provider, and get() resolves it and calls the constructor through newInstance.
 */
package org.callavia.phoneos.exchange.ui.p2p;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class P2PViewModel_Factory implements Factory<P2PViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private P2PViewModel_Factory(Provider<ExchangeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public P2PViewModel get() {
    // Every call asks the repository provider again and returns a fresh ViewModel.
    return newInstance(repositoryProvider.get());
  }

  public static P2PViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider) {
    return new P2PViewModel_Factory(repositoryProvider);
  }

  public static P2PViewModel newInstance(ExchangeRepository repository) {
    return new P2PViewModel(repository);
  }
}
