/*
 * Supplies GetBalanceTool instances to Dagger from a WalletManager provider and a
 * MultichainQueryService provider. The graph calls create once to capture both providers. Each get
 * pulls one value from each provider, wallet manager first, and passes them to newInstance, which
 * calls the tool's two-argument constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.explorer.MultichainQueryService;
import org.callavia.phoneos.wallet.WalletManager;

public final class GetBalanceTool_Factory implements Factory<GetBalanceTool> {
  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<MultichainQueryService> multichainQueryServiceProvider;

  private GetBalanceTool_Factory(Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    this.walletManagerProvider = walletManagerProvider;
    this.multichainQueryServiceProvider = multichainQueryServiceProvider;
  }

  @Override
  public GetBalanceTool get() {
    // Both providers are queried on every call, so each new tool gets whatever instances their
    // scopes allow, shared singletons or new objects.
    return newInstance(walletManagerProvider.get(), multichainQueryServiceProvider.get());
  }

  public static GetBalanceTool_Factory create(Provider<WalletManager> walletManagerProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    return new GetBalanceTool_Factory(walletManagerProvider, multichainQueryServiceProvider);
  }

  /**
   * This is a direct constructor call, usable when both dependencies are already in hand, for
   * example when constructing a tool by hand outside the graph.
   */
  public static GetBalanceTool newInstance(WalletManager walletManager,
      MultichainQueryService multichainQueryService) {
    return new GetBalanceTool(walletManager, multichainQueryService);
  }
}
