/*
 * Builds ExchangeAccountViewModel for Dagger from nine providers: the exchange repository,
 * AuthManager, WalletManager, ProAIChatRepository, FundPasswordVault, HostSwitchManager,
 * WalletStandardizationManager, WalletPortfolioCache and PriceApiService. create only stores the
 * providers. Each get call resolves all nine in one pass and passes them to newInstance, which
 * invokes the constructor, so nothing is cached here and every get yields a new view model. The
 * same argument order appears in the constructor, create, get and newInstance, and all four must
 * change together when the view model's constructor changes.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.network.HostSwitchManager;
import org.callavia.phoneos.exchange.proai.ProAIChatRepository;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;
import org.callavia.phoneos.exchange.security.FundPasswordVault;
import org.callavia.phoneos.wallet.PriceApiService;
import org.callavia.phoneos.wallet.WalletManager;
import org.callavia.phoneos.wallet.WalletPortfolioCache;
import org.callavia.phoneos.wallet.WalletStandardizationManager;

public final class ExchangeAccountViewModel_Factory implements Factory<ExchangeAccountViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<ProAIChatRepository> proAIChatRepositoryProvider;

  private final Provider<FundPasswordVault> fundPasswordVaultProvider;

  private final Provider<HostSwitchManager> hostSwitchManagerProvider;

  private final Provider<WalletStandardizationManager> standardizationManagerProvider;

  private final Provider<WalletPortfolioCache> portfolioCacheProvider;

  private final Provider<PriceApiService> priceApiProvider;

  /**
   * Private; callers go through create, so the parameter list is fixed in one place.
   */
  private ExchangeAccountViewModel_Factory(Provider<ExchangeRepository> repositoryProvider,
      Provider<AuthManager> authManagerProvider, Provider<WalletManager> walletManagerProvider,
      Provider<ProAIChatRepository> proAIChatRepositoryProvider,
      Provider<FundPasswordVault> fundPasswordVaultProvider,
      Provider<HostSwitchManager> hostSwitchManagerProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider,
      Provider<PriceApiService> priceApiProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authManagerProvider = authManagerProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.proAIChatRepositoryProvider = proAIChatRepositoryProvider;
    this.fundPasswordVaultProvider = fundPasswordVaultProvider;
    this.hostSwitchManagerProvider = hostSwitchManagerProvider;
    this.standardizationManagerProvider = standardizationManagerProvider;
    this.portfolioCacheProvider = portfolioCacheProvider;
    this.priceApiProvider = priceApiProvider;
  }

  @Override
  public ExchangeAccountViewModel get() {
    // Java evaluates these arguments left to right, starting with the repository, and resolves all
    // nine before the constructor runs. A failure in any provider, such as one whose own
    // dependencies cannot be built, therefore surfaces here before a view model exists.
    return newInstance(repositoryProvider.get(), authManagerProvider.get(), walletManagerProvider.get(), proAIChatRepositoryProvider.get(), fundPasswordVaultProvider.get(), hostSwitchManagerProvider.get(), standardizationManagerProvider.get(), portfolioCacheProvider.get(), priceApiProvider.get());
  }

  public static ExchangeAccountViewModel_Factory create(
      Provider<ExchangeRepository> repositoryProvider, Provider<AuthManager> authManagerProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<ProAIChatRepository> proAIChatRepositoryProvider,
      Provider<FundPasswordVault> fundPasswordVaultProvider,
      Provider<HostSwitchManager> hostSwitchManagerProvider,
      Provider<WalletStandardizationManager> standardizationManagerProvider,
      Provider<WalletPortfolioCache> portfolioCacheProvider,
      Provider<PriceApiService> priceApiProvider) {
    return new ExchangeAccountViewModel_Factory(repositoryProvider, authManagerProvider, walletManagerProvider, proAIChatRepositoryProvider, fundPasswordVaultProvider, hostSwitchManagerProvider, standardizationManagerProvider, portfolioCacheProvider, priceApiProvider);
  }

  /**
   * Static entry point that takes ready-made dependencies, so tests or other factories can build
   * the view model without providers. Every parameter has a distinct type, so passing arguments
   * out of order fails at compile time instead of wiring the wrong dependency.
   */
  public static ExchangeAccountViewModel newInstance(ExchangeRepository repository,
      AuthManager authManager, WalletManager walletManager,
      ProAIChatRepository proAIChatRepository, FundPasswordVault fundPasswordVault,
      HostSwitchManager hostSwitchManager, WalletStandardizationManager standardizationManager,
      WalletPortfolioCache portfolioCache, PriceApiService priceApi) {
    return new ExchangeAccountViewModel(repository, authManager, walletManager, proAIChatRepository, fundPasswordVault, hostSwitchManager, standardizationManager, portfolioCache, priceApi);
  }
}
