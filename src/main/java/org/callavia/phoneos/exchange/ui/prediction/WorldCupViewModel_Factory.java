/*
 * Builds WorldCupViewModel instances for Dagger from a single ExchangeRepository provider. create
 * wraps the provider, and the static newInstance runs the constructor.
 */
package org.callavia.phoneos.exchange.ui.prediction;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class WorldCupViewModel_Factory implements Factory<WorldCupViewModel> {
  private final Provider<ExchangeRepository> repoProvider;

  private WorldCupViewModel_Factory(Provider<ExchangeRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public WorldCupViewModel get() {
    // The provider is resolved on each call and newInstance always constructs, so every get
    // returns a new view model.
    return newInstance(repoProvider.get());
  }

  public static WorldCupViewModel_Factory create(Provider<ExchangeRepository> repoProvider) {
    return new WorldCupViewModel_Factory(repoProvider);
  }

  public static WorldCupViewModel newInstance(ExchangeRepository repo) {
    return new WorldCupViewModel(repo);
  }
}
