/*
 * Builds PredictionMarketViewModel instances for Dagger from an ExchangeRepository provider and an
 * AuthManager provider. create stores the providers, get resolves them, and the static newInstance
 * calls the constructor, so it also serves callers that already hold both objects.
 */
package org.callavia.phoneos.exchange.ui.prediction;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class PredictionMarketViewModel_Factory implements Factory<PredictionMarketViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * Private, so instances come only from create.
   */
  private PredictionMarketViewModel_Factory(Provider<ExchangeRepository> repositoryProvider,
      Provider<AuthManager> authManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public PredictionMarketViewModel get() {
    // Both providers are resolved on every call, and newInstance always constructs, so each get
    // returns a new view model.
    return newInstance(repositoryProvider.get(), authManagerProvider.get());
  }

  public static PredictionMarketViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider, Provider<AuthManager> authManagerProvider) {
    return new PredictionMarketViewModel_Factory(repositoryProvider, authManagerProvider);
  }

  public static PredictionMarketViewModel newInstance(ExchangeRepository repository,
      AuthManager authManager) {
    return new PredictionMarketViewModel(repository, authManager);
  }
}
