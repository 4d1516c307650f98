/*
 * Builds DAppDiscoveryViewModel from a DAppApi and a DAppRepository. get() resolves both
 * providers, the API first, and newInstance() calls the constructor, giving a new view model on
 * each call. create() is the only way to get the factory, because its constructor is private.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DAppDiscoveryViewModel_Factory implements Factory<DAppDiscoveryViewModel> {
  private final Provider<DAppApi> apiProvider;

  private final Provider<DAppRepository> repoProvider;

  private DAppDiscoveryViewModel_Factory(Provider<DAppApi> apiProvider,
      Provider<DAppRepository> repoProvider) {
    this.apiProvider = apiProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public DAppDiscoveryViewModel get() {
    return newInstance(apiProvider.get(), repoProvider.get());
  }

  public static DAppDiscoveryViewModel_Factory create(Provider<DAppApi> apiProvider,
      Provider<DAppRepository> repoProvider) {
    return new DAppDiscoveryViewModel_Factory(apiProvider, repoProvider);
  }

  public static DAppDiscoveryViewModel newInstance(DAppApi api, DAppRepository repo) {
    return new DAppDiscoveryViewModel(api, repo);
  }
}
