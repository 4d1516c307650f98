/*
 * Constructs DAppViewModel from a WalletRepository and an OkHttpClient. create() keeps the two
 * providers, get() resolves them at call time, and newInstance() invokes the constructor. A new
 * view model is produced per get(); whether the repository or HTTP client is shared is decided by
 * how those providers are bound.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.wallet.data.WalletRepository;

public final class DAppViewModel_Factory implements Factory<DAppViewModel> {
  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private DAppViewModel_Factory(Provider<WalletRepository> walletRepositoryProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public DAppViewModel get() {
    // The wallet repository is resolved first, then the client, matching the constructor's
    // parameters. A throwing provider aborts construction.
    return newInstance(walletRepositoryProvider.get(), httpClientProvider.get());
  }

  public static DAppViewModel_Factory create(Provider<WalletRepository> walletRepositoryProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new DAppViewModel_Factory(walletRepositoryProvider, httpClientProvider);
  }

  public static DAppViewModel newInstance(WalletRepository walletRepository,
      OkHttpClient httpClient) {
    return new DAppViewModel(walletRepository, httpClient);
  }
}
