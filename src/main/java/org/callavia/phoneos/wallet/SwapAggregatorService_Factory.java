/*
 * Builds a SwapAggregatorService from two swap back ends: a ProSwapClient from the defi package
 * and a DexSwapService. create() keeps both providers, and get() resolves the ProSwapClient first,
 * then the DexSwapService. newInstance passes them to the constructor in that order.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.defi.ProSwapClient;

public final class SwapAggregatorService_Factory implements Factory<SwapAggregatorService> {
  private final Provider<ProSwapClient> proSwapProvider;

  private final Provider<DexSwapService> dexLegacyProvider;

  private SwapAggregatorService_Factory(Provider<ProSwapClient> proSwapProvider,
      Provider<DexSwapService> dexLegacyProvider) {
    this.proSwapProvider = proSwapProvider;
    this.dexLegacyProvider = dexLegacyProvider;
  }

  @Override
  public SwapAggregatorService get() {
    return newInstance(proSwapProvider.get(), dexLegacyProvider.get());
  }

  public static SwapAggregatorService_Factory create(Provider<ProSwapClient> proSwapProvider,
      Provider<DexSwapService> dexLegacyProvider) {
    return new SwapAggregatorService_Factory(proSwapProvider, dexLegacyProvider);
  }

  /**
   * The two parameters have different types, so a call that swaps them fails to compile.
   */
  public static SwapAggregatorService newInstance(ProSwapClient proSwap,
      DexSwapService dexLegacy) {
    return new SwapAggregatorService(proSwap, dexLegacy);
  }
}
