/*
 * Supplies GetAddressTool instances to Dagger. create stores a WalletManager provider, and each
 * get takes a WalletManager from it and hands it to newInstance, which calls the tool's
 * constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.WalletManager;

public final class GetAddressTool_Factory implements Factory<GetAddressTool> {
  private final Provider<WalletManager> walletManagerProvider;

  private GetAddressTool_Factory(Provider<WalletManager> walletManagerProvider) {
    this.walletManagerProvider = walletManagerProvider;
  }

  @Override
  public GetAddressTool get() {
    // Every call builds a new tool, while the WalletManager it receives is whatever the provider
    // returns, shared or fresh.
    return newInstance(walletManagerProvider.get());
  }

  public static GetAddressTool_Factory create(Provider<WalletManager> walletManagerProvider) {
    return new GetAddressTool_Factory(walletManagerProvider);
  }

  public static GetAddressTool newInstance(WalletManager walletManager) {
    return new GetAddressTool(walletManager);
  }
}
