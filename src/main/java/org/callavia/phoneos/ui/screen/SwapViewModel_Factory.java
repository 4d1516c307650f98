/*
 * Builds SwapViewModel instances from five injected dependencies: the app context, the swap
 * aggregator, the wallet manager, the multichain query service and the price API. create stores
 * one Provider per dependency, and get resolves each one and passes the values to newInstance,
 * which calls the constructor.
 */
package org.callavia.phoneos.ui.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.MultichainQueryService;
import org.callavia.phoneos.wallet.PriceApiService;
import org.callavia.phoneos.wallet.SwapAggregatorService;
import org.callavia.phoneos.wallet.WalletManager;

@SuppressWarnings("deprecation")
public final class SwapViewModel_Factory implements Factory<SwapViewModel> {
  /**
   * The providers are kept unresolved, and nothing is fetched from them until get is called.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SwapAggregatorService> aggregatorProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<MultichainQueryService> multichainQueryProvider;

  private final Provider<PriceApiService> priceApiProvider;

  /**
   * The constructor is private, so create is the only way in, and it stores the providers without
   * null checks.
   */
  private SwapViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SwapAggregatorService> aggregatorProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<PriceApiService> priceApiProvider) {
    this.appContextProvider = appContextProvider;
    this.aggregatorProvider = aggregatorProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.multichainQueryProvider = multichainQueryProvider;
    this.priceApiProvider = priceApiProvider;
  }

  @Override
  public SwapViewModel get() {
    // Each call yields a fresh SwapViewModel and calls every provider once, in constructor order.
    return newInstance(appContextProvider.get(), aggregatorProvider.get(), walletManagerProvider.get(), multichainQueryProvider.get(), priceApiProvider.get());
  }

  public static SwapViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SwapAggregatorService> aggregatorProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<PriceApiService> priceApiProvider) {
    return new SwapViewModel_Factory(appContextProvider, aggregatorProvider, walletManagerProvider, multichainQueryProvider, priceApiProvider);
  }

  /**
   * Constructs directly from resolved values; keep the argument order in step with SwapViewModel's
   * constructor.
   */
  public static SwapViewModel newInstance(Context appContext, SwapAggregatorService aggregator,
      WalletManager walletManager, MultichainQueryService multichainQuery, PriceApiService priceApi) {
    return new SwapViewModel(appContext, aggregator, walletManager, multichainQuery, priceApi);
  }
}
