/*
 * Fills the proaiRepo field of an AchievementsActivity that already exists. The injectMembers
 * method asks the stored provider for a ProAIChatRepository and assigns it through
 * injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class AchievementsActivity_MembersInjector implements MembersInjector<AchievementsActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private AchievementsActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  @Override
  public void injectMembers(AchievementsActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<AchievementsActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new AchievementsActivity_MembersInjector(proaiRepoProvider);
  }

  /**
   * Writes the field directly with no null check, and a second call replaces the earlier
   * repository. The field must not be private, since it is written from this package.
   */
  public static void injectProaiRepo(AchievementsActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
