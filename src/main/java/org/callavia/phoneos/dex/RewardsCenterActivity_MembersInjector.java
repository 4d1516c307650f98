/*
 * Injects a ProAIChatRepository into the proaiRepo field of a RewardsCenterActivity. The
 * injectMembers method fetches it from the provider held since create, then writes it through
 * injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class RewardsCenterActivity_MembersInjector implements MembersInjector<RewardsCenterActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private RewardsCenterActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  @Override
  public void injectMembers(RewardsCenterActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<RewardsCenterActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new RewardsCenterActivity_MembersInjector(proaiRepoProvider);
  }

  /**
   * Callers holding a repository can set the field directly. A null repository or a second call
   * simply replaces the stored value.
   */
  public static void injectProaiRepo(RewardsCenterActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
