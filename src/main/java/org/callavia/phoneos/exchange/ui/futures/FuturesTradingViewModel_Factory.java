/*
 * Builds FuturesTradingViewModel objects for Dagger. The factory keeps a Context provider and an
 * ExchangeRepository provider, and each get() resolves both and passes them to the constructor
 * through newInstance. The constructor is private, so create() is the only way to obtain a
 * factory.
 */
package org.callavia.phoneos.exchange.ui.futures;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class FuturesTradingViewModel_Factory implements Factory<FuturesTradingViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ExchangeRepository> repositoryProvider;

  private FuturesTradingViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FuturesTradingViewModel get() {
    // Both providers are asked again on every call, and a new ViewModel is returned each time;
    // nothing is cached here.
    return newInstance(appContextProvider.get(), repositoryProvider.get());
  }

  public static FuturesTradingViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    return new FuturesTradingViewModel_Factory(appContextProvider, repositoryProvider);
  }

  public static FuturesTradingViewModel newInstance(Context appContext,
      ExchangeRepository repository) {
    return new FuturesTradingViewModel(appContext, repository);
  }
}
