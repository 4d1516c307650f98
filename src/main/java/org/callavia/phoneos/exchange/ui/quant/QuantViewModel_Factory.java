/*
 * Builds QuantViewModel instances for Dagger from a QuantStoreRepository provider, an
 * ExchangeRepository provider and an AuthManager provider. create stores them, get resolves each
 * once per call, and the static newInstance hands them to the constructor in that order.
 */
package org.callavia.phoneos.exchange.ui.quant;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.quant.QuantStoreRepository;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class QuantViewModel_Factory implements Factory<QuantViewModel> {
  private final Provider<QuantStoreRepository> quantRepoProvider;

  /**
   * Supplies the ExchangeRepository, which is passed as the constructor's second argument after
   * the QuantStoreRepository.
   */
  private final Provider<ExchangeRepository> legacyRepoProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * Private, so instances come only from create.
   */
  private QuantViewModel_Factory(Provider<QuantStoreRepository> quantRepoProvider,
      Provider<ExchangeRepository> legacyRepoProvider, Provider<AuthManager> authManagerProvider) {
    this.quantRepoProvider = quantRepoProvider;
    this.legacyRepoProvider = legacyRepoProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public QuantViewModel get() {
    // Each get builds a new QuantViewModel, since newInstance always calls the constructor.
    return newInstance(quantRepoProvider.get(), legacyRepoProvider.get(), authManagerProvider.get());
  }

  public static QuantViewModel_Factory create(Provider<QuantStoreRepository> quantRepoProvider,
      Provider<ExchangeRepository> legacyRepoProvider,
      Provider<AuthManager> authManagerProvider) {
    return new QuantViewModel_Factory(quantRepoProvider, legacyRepoProvider, authManagerProvider);
  }

  public static QuantViewModel newInstance(QuantStoreRepository quantRepo,
      ExchangeRepository legacyRepo, AuthManager authManager) {
    return new QuantViewModel(quantRepo, legacyRepo, authManager);
  }
}
