/*
 * Builds BlockExplorerClient objects from a MultichainQueryService and an OkHttpClient. create
 * stores one provider for each dependency. Each get call resolves both providers in that order and
 * passes the results to the constructor through newInstance.
 */
package org.callavia.phoneos.explorer;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class BlockExplorerClient_Factory implements Factory<BlockExplorerClient> {
  private final Provider<MultichainQueryService> multichainQueryServiceProvider;

  private final Provider<OkHttpClient> clientProvider;

  private BlockExplorerClient_Factory(
      Provider<MultichainQueryService> multichainQueryServiceProvider,
      Provider<OkHttpClient> clientProvider) {
    this.multichainQueryServiceProvider = multichainQueryServiceProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Returns a new client on every call. Whether the query service and HTTP client are shared is
   * decided by the providers, not here.
   */
  @Override
  public BlockExplorerClient get() {
    return newInstance(multichainQueryServiceProvider.get(), clientProvider.get());
  }

  public static BlockExplorerClient_Factory create(
      Provider<MultichainQueryService> multichainQueryServiceProvider,
      Provider<OkHttpClient> clientProvider) {
    return new BlockExplorerClient_Factory(multichainQueryServiceProvider, clientProvider);
  }

  /**
   * Lets callers that already hold both dependencies build a client without providers. The
   * argument order matches the constructor.
   */
  public static BlockExplorerClient newInstance(MultichainQueryService multichainQueryService,
      OkHttpClient client) {
    return new BlockExplorerClient(multichainQueryService, client);
  }
}
