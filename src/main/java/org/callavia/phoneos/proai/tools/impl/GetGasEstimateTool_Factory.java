/*
 * Supplies GetGasEstimateTool instances to Dagger. create stores a MultichainQueryService
 * provider, and each get takes a service from it and passes it to newInstance to build the tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.explorer.MultichainQueryService;

public final class GetGasEstimateTool_Factory implements Factory<GetGasEstimateTool> {
  private final Provider<MultichainQueryService> multichainQueryServiceProvider;

  private GetGasEstimateTool_Factory(
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    this.multichainQueryServiceProvider = multichainQueryServiceProvider;
  }

  @Override
  public GetGasEstimateTool get() {
    // A new tool is constructed on every call, but the query service it receives may be shared if
    // its provider is scoped.
    return newInstance(multichainQueryServiceProvider.get());
  }

  public static GetGasEstimateTool_Factory create(
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    return new GetGasEstimateTool_Factory(multichainQueryServiceProvider);
  }

  /**
   * The tool is built from the one service argument, with nothing else injected.
   */
  public static GetGasEstimateTool newInstance(MultichainQueryService multichainQueryService) {
    return new GetGasEstimateTool(multichainQueryService);
  }
}
