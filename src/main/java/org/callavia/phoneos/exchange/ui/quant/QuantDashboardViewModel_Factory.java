/*
 * Builds QuantDashboardViewModel instances for Dagger from providers of a Context, an
 * ExchangeRepository and an AuthManager. create stores the three providers, and get resolves them
 * in declaration order. The static newInstance passes them to the constructor in that same order,
 * so it can also be called with ready objects.
 */
package org.callavia.phoneos.exchange.ui.quant;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class QuantDashboardViewModel_Factory implements Factory<QuantDashboardViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * Private, so instances come only from create.
   */
  private QuantDashboardViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider, Provider<AuthManager> authManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public QuantDashboardViewModel get() {
    // All three providers are resolved on every call, and newInstance always constructs, so each
    // get yields a fresh view model.
    return newInstance(appContextProvider.get(), repositoryProvider.get(), authManagerProvider.get());
  }

  public static QuantDashboardViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ExchangeRepository> repositoryProvider,
      Provider<AuthManager> authManagerProvider) {
    return new QuantDashboardViewModel_Factory(appContextProvider, repositoryProvider, authManagerProvider);
  }

  public static QuantDashboardViewModel newInstance(Context appContext,
      ExchangeRepository repository, AuthManager authManager) {
    return new QuantDashboardViewModel(appContext, repository, authManager);
  }
}
