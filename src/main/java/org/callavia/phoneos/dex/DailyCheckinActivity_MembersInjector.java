/*
 * Injects a ProAIChatRepository into the proaiRepo field of a DailyCheckinActivity. The create
 * method captures the provider, and each injectMembers call gets a repository and hands it to
 * injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class DailyCheckinActivity_MembersInjector implements MembersInjector<DailyCheckinActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  /**
   * The constructor is private, so instances come only from create, which returns the general
   * MembersInjector type.
   */
  private DailyCheckinActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  @Override
  public void injectMembers(DailyCheckinActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<DailyCheckinActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new DailyCheckinActivity_MembersInjector(proaiRepoProvider);
  }

  public static void injectProaiRepo(DailyCheckinActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
