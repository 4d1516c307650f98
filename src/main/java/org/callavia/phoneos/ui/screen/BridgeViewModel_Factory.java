/*
 * Builds BridgeViewModel objects from an application Context, a WalletManager and a BridgeService.
 * create() captures one provider for each dependency, and get() resolves all three on every call
 * and passes them to newInstance(), which calls the constructor. Callers already holding the three
 * objects can call newInstance() directly.
 */
package org.callavia.phoneos.ui.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.BridgeService;
import org.callavia.phoneos.wallet.WalletManager;

public final class BridgeViewModel_Factory implements Factory<BridgeViewModel> {
  /**
   * Only the provider is kept, so the factory holds no Context of its own between calls.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<BridgeService> bridgeServiceProvider;

  private BridgeViewModel_Factory(Provider<Context> appContextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<BridgeService> bridgeServiceProvider) {
    this.appContextProvider = appContextProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.bridgeServiceProvider = bridgeServiceProvider;
  }

  @Override
  public BridgeViewModel get() {
    // The providers are read in constructor order on each call, with nothing cached. An exception
    // from any one of them means no view model is built.
    return newInstance(appContextProvider.get(), walletManagerProvider.get(), bridgeServiceProvider.get());
  }

  public static BridgeViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<BridgeService> bridgeServiceProvider) {
    return new BridgeViewModel_Factory(appContextProvider, walletManagerProvider, bridgeServiceProvider);
  }

  public static BridgeViewModel newInstance(Context appContext, WalletManager walletManager,
      BridgeService bridgeService) {
    return new BridgeViewModel(appContext, walletManager, bridgeService);
  }
}
