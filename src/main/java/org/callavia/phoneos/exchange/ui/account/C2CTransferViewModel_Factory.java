/*
 * Builds C2CTransferViewModel for Dagger from an ExchangeRepository, the ProZuulApi client and an
 * AuthManager. create stores the three providers. Each get resolves all three and hands them to
 * newInstance, which calls the constructor directly, so every get produces a separate view model.
 * The view model receives the API client alongside the repository, which per
 * ExchangeRepository_Factory also takes a ProZuulApi.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.network.ProZuulApi;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class C2CTransferViewModel_Factory implements Factory<C2CTransferViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<ProZuulApi> apiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private C2CTransferViewModel_Factory(Provider<ExchangeRepository> repositoryProvider,
      Provider<ProZuulApi> apiProvider, Provider<AuthManager> authManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiProvider = apiProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public C2CTransferViewModel get() {
    // Order is repository, API, then auth manager; it must stay in step with the constructor and
    // newInstance.
    return newInstance(repositoryProvider.get(), apiProvider.get(), authManagerProvider.get());
  }

  public static C2CTransferViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider, Provider<ProZuulApi> apiProvider,
      Provider<AuthManager> authManagerProvider) {
    return new C2CTransferViewModel_Factory(repositoryProvider, apiProvider, authManagerProvider);
  }

  public static C2CTransferViewModel newInstance(ExchangeRepository repository, ProZuulApi api,
      AuthManager authManager) {
    return new C2CTransferViewModel(repository, api, authManager);
  }
}
