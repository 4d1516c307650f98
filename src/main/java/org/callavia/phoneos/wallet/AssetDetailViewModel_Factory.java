/*
 * Assembles an AssetDetailViewModel from seven dependencies: app context, DAppApi, wallet
 * repository, multichain query service, view context, wallet manager and portfolio cache. Each one
 * is held as a Dagger Provider. create() captures the providers without resolving them, and get()
 * resolves all seven at call time in constructor order and forwards them to newInstance.
 * newInstance is the only place the constructor is called. AssetDetailViewModel_HiltModules
 * registers the same class as a lazy map key.
 */
package org.callavia.phoneos.wallet;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.dapp.DAppApi;
import org.callavia.phoneos.wallet.data.WalletRepository;

public final class AssetDetailViewModel_Factory implements Factory<AssetDetailViewModel> {
  /**
   * These fields hold providers, not instances, so each dependency is looked up only when get()
   * runs; a provider that returns new objects gives each view model its own copy.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<DAppApi> apiProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<MultichainQueryService> multichainQueryProvider;

  private final Provider<WalletViewContext> walletViewContextProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<WalletPortfolioCache> portfolioCacheProvider;

  /**
   * Private, so create() is the only way to obtain a factory.
   */
  private AssetDetailViewModel_Factory(Provider<Context> appContextProvider,
      Provider<DAppApi> apiProvider, Provider<WalletRepository> walletRepositoryProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<WalletViewContext> walletViewContextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.multichainQueryProvider = multichainQueryProvider;
    this.walletViewContextProvider = walletViewContextProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.portfolioCacheProvider = portfolioCacheProvider;
  }

  @Override
  public AssetDetailViewModel get() {
    // The seven arguments must follow the constructor's parameter order. Their types are all
    // distinct, so a misordering fails to compile rather than silently swapping values. If any
    // provider throws, the ones after it are not resolved and no view model is built.
    return newInstance(appContextProvider.get(), apiProvider.get(), walletRepositoryProvider.get(), multichainQueryProvider.get(), walletViewContextProvider.get(), walletManagerProvider.get(), portfolioCacheProvider.get());
  }

  public static AssetDetailViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<DAppApi> apiProvider, Provider<WalletRepository> walletRepositoryProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<WalletViewContext> walletViewContextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider) {
    return new AssetDetailViewModel_Factory(appContextProvider, apiProvider, walletRepositoryProvider, multichainQueryProvider, walletViewContextProvider, walletManagerProvider, portfolioCacheProvider);
  }

  /**
   * Takes plain instances instead of providers, so a caller that already holds all seven
   * dependencies can build the view model without the factory.
   */
  public static AssetDetailViewModel newInstance(Context appContext, DAppApi api,
      WalletRepository walletRepository, MultichainQueryService multichainQuery,
      WalletViewContext walletViewContext, WalletManager walletManager,
      WalletPortfolioCache portfolioCache) {
    return new AssetDetailViewModel(appContext, api, walletRepository, multichainQuery, walletViewContext, walletManager, portfolioCache);
  }
}
