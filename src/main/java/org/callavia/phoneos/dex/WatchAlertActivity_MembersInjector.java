/*
 * Gives a WatchAlertActivity its proaiRepo. The create method stores a ProAIChatRepository
 * provider, and each injectMembers call gets one repository from it and assigns it with
 * injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class WatchAlertActivity_MembersInjector implements MembersInjector<WatchAlertActivity> {
  /**
   * The provider is kept for the injector's lifetime and asked once per injectMembers call. The
   * field is final, so the provider cannot be swapped after create.
   */
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private WatchAlertActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  @Override
  public void injectMembers(WatchAlertActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<WatchAlertActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new WatchAlertActivity_MembersInjector(proaiRepoProvider);
  }

  public static void injectProaiRepo(WatchAlertActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
