/*
 * Builds ExplorerViewModel objects from a BlockExplorerClient and a MultichainQueryService. These
 * are the same types that BlockExplorerClient_Factory and MultichainQueryService_Factory
 * construct. create keeps the two providers, and each get call resolves both and passes them to
 * newInstance.
 */
package org.callavia.phoneos.explorer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExplorerViewModel_Factory implements Factory<ExplorerViewModel> {
  private final Provider<BlockExplorerClient> blockExplorerClientProvider;

  private final Provider<MultichainQueryService> multichainQueryServiceProvider;

  private ExplorerViewModel_Factory(Provider<BlockExplorerClient> blockExplorerClientProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    this.blockExplorerClientProvider = blockExplorerClientProvider;
    this.multichainQueryServiceProvider = multichainQueryServiceProvider;
  }

  /**
   * Builds a new view model per call. Both dependencies are looked up at that moment, so provider
   * scoping decides whether instances are shared.
   */
  @Override
  public ExplorerViewModel get() {
    return newInstance(blockExplorerClientProvider.get(), multichainQueryServiceProvider.get());
  }

  public static ExplorerViewModel_Factory create(
      Provider<BlockExplorerClient> blockExplorerClientProvider,
      Provider<MultichainQueryService> multichainQueryServiceProvider) {
    return new ExplorerViewModel_Factory(blockExplorerClientProvider, multichainQueryServiceProvider);
  }

  public static ExplorerViewModel newInstance(BlockExplorerClient blockExplorerClient,
      MultichainQueryService multichainQueryService) {
    return new ExplorerViewModel(blockExplorerClient, multichainQueryService);
  }
}
