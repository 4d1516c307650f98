/*
 * Supplies GetTransactionHistoryTool instances to Dagger from a WalletManager provider and a
 * MultichainQueryService provider. create stores both providers once. Each get pulls one value
 * from each provider, wallet manager first, and passes them to newInstance, which calls the tool's
 * two-argument constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.explorer.MultichainQueryService;
import org.callavia.phoneos.wallet.WalletManager;

public final class GetTransactionHistoryTool_Factory implements Factory<GetTransactionHistoryTool> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<MultichainQueryService> multichainQueryServiceProvider;

  private GetTransactionHistoryTool_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.multichainQueryServiceProvider = multichainQueryServiceProvider;
  }

  @Override
  public GetTransactionHistoryTool get() {
    // Both dependencies are fetched anew on every call. This tool takes the same pair as
    // GetBalanceTool, so both tools end up with the same objects when those providers are scoped.
    return newInstance(walletManagerProvider.get(), multichainQueryServiceProvider.get());
  }

  public static GetTransactionHistoryTool_Factory create(
      Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    return new GetTransactionHistoryTool_Factory(walletManagerProvider, multichainQueryServiceProvider);
  }

  /**
   * The argument order matches the constructor: wallet manager, then query service. Code that
   * builds the tool outside the graph can call this directly.
   */
  public static GetTransactionHistoryTool newInstance(WalletManager walletManager,
      MultichainQueryService multichainQueryService) {
    return new GetTransactionHistoryTool(walletManager, multichainQueryService);
  }
}
