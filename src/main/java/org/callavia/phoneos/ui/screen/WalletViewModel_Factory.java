/*
 * Builds WalletViewModel instances from seven dependencies, among them the wallet and Web3
 * repositories, the transaction DAO, an OkHttp client, the address book and the fee service.
 * create captures one Provider per dependency, and get resolves all seven and passes them to
 * newInstance, which invokes the WalletViewModel constructor. Callers that already hold the
 * objects can use newInstance and bypass the providers.
 */
package org.callavia.phoneos.ui.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.blockchain.data.Web3Repository;
import org.callavia.phoneos.db.TransactionDao;
import org.callavia.phoneos.wallet.AddressBookManager;
import org.callavia.phoneos.wallet.FeeService;
import org.callavia.phoneos.wallet.data.WalletRepository;

@SuppressWarnings("deprecation")
public final class WalletViewModel_Factory implements Factory<WalletViewModel> {
  /**
   * The providers are stored unresolved, and each is read only inside get, once per view model
   * built.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<Web3Repository> web3RepositoryProvider;

  private final Provider<TransactionDao> transactionDaoProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private final Provider<AddressBookManager> addressBookProvider;

  private final Provider<FeeService> feeServiceProvider;

  /**
   * The constructor is private and reachable only through create; it stores the providers as
   * passed, without checking for null.
   */
  private WalletViewModel_Factory(Provider<Context> appContextProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<TransactionDao> transactionDaoProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<AddressBookManager> addressBookProvider, Provider<FeeService> feeServiceProvider) {
    this.appContextProvider = appContextProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.web3RepositoryProvider = web3RepositoryProvider;
    this.transactionDaoProvider = transactionDaoProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
    this.addressBookProvider = addressBookProvider;
    this.feeServiceProvider = feeServiceProvider;
  }

  @Override
  public WalletViewModel get() {
    // Each call makes a new WalletViewModel, and the providers' own scoping decides whether
    // dependencies such as the HTTP client or the DAO are shared between instances.
    return newInstance(appContextProvider.get(), walletRepositoryProvider.get(), web3RepositoryProvider.get(), transactionDaoProvider.get(), baseHttpClientProvider.get(), addressBookProvider.get(), feeServiceProvider.get());
  }

  /**
   * The graph enters here; this method wraps the providers and resolves none of them.
   */
  public static WalletViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<TransactionDao> transactionDaoProvider,
      Provider<OkHttpClient> baseHttpClientProvider,
      Provider<AddressBookManager> addressBookProvider, Provider<FeeService> feeServiceProvider) {
    return new WalletViewModel_Factory(appContextProvider, walletRepositoryProvider, web3RepositoryProvider, transactionDaoProvider, baseHttpClientProvider, addressBookProvider, feeServiceProvider);
  }

  /**
   * Constructs directly from resolved values, and get delegates here, so constructor changes need
   * updating only here and in the parameter lists.
   */
  public static WalletViewModel newInstance(Context appContext, WalletRepository walletRepository,
      Web3Repository web3Repository, TransactionDao transactionDao, OkHttpClient baseHttpClient,
      AddressBookManager addressBook, FeeService feeService) {
    return new WalletViewModel(appContext, walletRepository, web3Repository, transactionDao, baseHttpClient, addressBook, feeService);
  }
}
