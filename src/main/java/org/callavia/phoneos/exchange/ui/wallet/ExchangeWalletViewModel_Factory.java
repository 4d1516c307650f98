/*
 * Builds ExchangeWalletViewModel objects from an application Context and an ExchangeRepository.
 * create stores the two providers. Each get call reads both providers and passes the values to
 * newInstance, which calls the constructor.
 */
package org.callavia.phoneos.exchange.ui.wallet;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class ExchangeWalletViewModel_Factory implements Factory<ExchangeWalletViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ExchangeRepository> repositoryProvider;

  private ExchangeWalletViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Resolves both providers anew on every call, so two calls give two distinct view models. How
   * the Context and repository are scoped is up to whoever supplied the providers.
   */
  @Override
  public ExchangeWalletViewModel get() {
    return newInstance(appContextProvider.get(), repositoryProvider.get());
  }

  public static ExchangeWalletViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider) {
    return new ExchangeWalletViewModel_Factory(appContextProvider, repositoryProvider);
  }

  public static ExchangeWalletViewModel newInstance(Context appContext,
      ExchangeRepository repository) {
    return new ExchangeWalletViewModel(appContext, repository);
  }
}
