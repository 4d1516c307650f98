/*
 * Builds SpotTradingViewModel objects from an application Context and an ExchangeRepository. The
 * graph calls create once with a provider for each. Each later get call resolves both providers
 * and passes the values to newInstance, which runs the constructor.
 */
package org.callavia.phoneos.exchange.ui.spot;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class SpotTradingViewModel_Factory implements Factory<SpotTradingViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ExchangeRepository> repositoryProvider;

  private SpotTradingViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Both providers are asked again on every call, so each result is a new view model. Whether the
   * Context and repository are shared between view models depends on the providers.
   */
  @Override
  public SpotTradingViewModel get() {
    return newInstance(appContextProvider.get(), repositoryProvider.get());
  }

  public static SpotTradingViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    return new SpotTradingViewModel_Factory(appContextProvider, repositoryProvider);
  }

  public static SpotTradingViewModel newInstance(Context appContext,
      ExchangeRepository repository) {
    return new SpotTradingViewModel(appContext, repository);
  }
}
