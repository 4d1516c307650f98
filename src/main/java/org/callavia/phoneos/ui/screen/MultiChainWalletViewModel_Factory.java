/*
 * Builds MultiChainWalletViewModel instances for the Dagger graph from fourteen injected
 * dependencies, including the wallet manager, the Tron, Bitcoin and Solana signers, and the price,
 * sweep, portfolio, token, NFT and HTTP services. The graph calls create once with one Provider
 * per dependency, and the factory only keeps those providers until get is called. Each call to get
 * asks every provider for a value and hands the results to newInstance, which runs the view model
 * constructor. Code that already holds the objects can call newInstance directly and skip the
 * providers.
 */
package org.callavia.phoneos.ui.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.wallet.BitcoinTransactionSigner;
import org.callavia.phoneos.wallet.MultichainQueryService;
import org.callavia.phoneos.wallet.PriceApiService;
import org.callavia.phoneos.wallet.SolanaTransactionSigner;
import org.callavia.phoneos.wallet.TronTransactionSigner;
import org.callavia.phoneos.wallet.WalletManager;
import org.callavia.phoneos.wallet.WalletPortfolioCache;
import org.callavia.phoneos.wallet.WalletStandardizationManager;
import org.callavia.phoneos.wallet.WalletSweepService;
import org.callavia.phoneos.wallet.WalletViewContext;
import org.callavia.phoneos.wallet.nft.NftRepository;
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MultiChainWalletViewModel_Factory implements Factory<MultiChainWalletViewModel> {
  // There is one provider for each constructor parameter of MultiChainWalletViewModel. The fields
  // are final and set only in the constructor, and none is read until get runs, so no dependency
  // is created while the factory itself is being built.
  private final Provider<Context> appContextProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<MultichainQueryService> multichainQueryProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<TronTransactionSigner> tronSignerProvider;

  private final Provider<PriceApiService> priceApiProvider;

  private final Provider<WalletSweepService> sweepServiceProvider;

  private final Provider<BitcoinTransactionSigner> bitcoinSignerProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private final Provider<WalletPortfolioCache> portfolioCacheProvider;

  private final Provider<SolanaTransactionSigner> solanaSignerProvider;

  private final Provider<TokenRegistry> tokenRegistryProvider;

  private final Provider<WalletViewContext> walletViewContextProvider;

  private final Provider<NftRepository> nftRepositoryProvider;

  // The constructor is private, so create is the only entry point. It stores the providers as
  // given with no null checks, so a null provider only shows up as a NullPointerException when get
  // dereferences it.
  private MultiChainWalletViewModel_Factory(Provider<Context> appContextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<TronTransactionSigner> tronSignerProvider, Provider<PriceApiService> priceApiProvider,
      Provider<WalletSweepService> sweepServiceProvider,
      Provider<BitcoinTransactionSigner> bitcoinSignerProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider,
      Provider<SolanaTransactionSigner> solanaSignerProvider,
      Provider<TokenRegistry> tokenRegistryProvider,
      Provider<WalletViewContext> walletViewContextProvider,
      Provider<NftRepository> nftRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.multichainQueryProvider = multichainQueryProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.tronSignerProvider = tronSignerProvider;
    this.priceApiProvider = priceApiProvider;
    this.sweepServiceProvider = sweepServiceProvider;
    this.bitcoinSignerProvider = bitcoinSignerProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
    this.portfolioCacheProvider = portfolioCacheProvider;
    this.solanaSignerProvider = solanaSignerProvider;
    this.tokenRegistryProvider = tokenRegistryProvider;
    this.walletViewContextProvider = walletViewContextProvider;
    this.nftRepositoryProvider = nftRepositoryProvider;
  }

  @Override
  public MultiChainWalletViewModel get() {
    // Every call builds a new view model and calls each provider's get once, in the same order as
    // the constructor's parameters. Whether two view models share a dependency depends on how each
    // provider is scoped, not on this factory.
    return newInstance(appContextProvider.get(), walletManagerProvider.get(), multichainQueryProvider.get(), baseHttpClientProvider.get(), tronSignerProvider.get(), priceApiProvider.get(), sweepServiceProvider.get(), bitcoinSignerProvider.get(), standardizationManagerProvider.get(), portfolioCacheProvider.get(), solanaSignerProvider.get(), tokenRegistryProvider.get(), walletViewContextProvider.get(), nftRepositoryProvider.get());
  }

  // The graph enters through this static method. It only wraps the fourteen providers, so calling
  // it twice gives two independent factories over the same providers.
  public static MultiChainWalletViewModel_Factory create(
      Provider<Context> appContextProvider, Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<TronTransactionSigner> tronSignerProvider, Provider<PriceApiService> priceApiProvider,
      Provider<WalletSweepService> sweepServiceProvider,
      Provider<BitcoinTransactionSigner> bitcoinSignerProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider,
      Provider<SolanaTransactionSigner> solanaSignerProvider,
      Provider<TokenRegistry> tokenRegistryProvider,
      Provider<WalletViewContext> walletViewContextProvider,
      Provider<NftRepository> nftRepositoryProvider) {
    return new MultiChainWalletViewModel_Factory(appContextProvider, walletManagerProvider, multichainQueryProvider, baseHttpClientProvider, tronSignerProvider, priceApiProvider, sweepServiceProvider, bitcoinSignerProvider, standardizationManagerProvider, portfolioCacheProvider, solanaSignerProvider, tokenRegistryProvider, walletViewContextProvider, nftRepositoryProvider);
  }

  // Builds the view model from values that are already resolved, with no provider involved.
  // Because get routes through here, the constructor call exists in one place, and the argument
  // order must track MultiChainWalletViewModel's constructor if its parameters change.
  public static MultiChainWalletViewModel newInstance(Context appContext,
      WalletManager walletManager, MultichainQueryService multichainQuery,
      OkHttpClient baseHttpClient, TronTransactionSigner tronSigner, PriceApiService priceApi,
      WalletSweepService sweepService, BitcoinTransactionSigner bitcoinSigner,
      WalletStandardizationManager standardizationManager, WalletPortfolioCache portfolioCache,
      SolanaTransactionSigner solanaSigner, TokenRegistry tokenRegistry,
      WalletViewContext walletViewContext, NftRepository nftRepository) {
    return new MultiChainWalletViewModel(appContext, walletManager, multichainQuery, baseHttpClient, tronSigner, priceApi, sweepService, bitcoinSigner, standardizationManager, portfolioCache, solanaSigner, tokenRegistry, walletViewContext, nftRepository);
  }
}
