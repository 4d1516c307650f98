/*
 * Gives a DcaButlerActivity its proaiRepo after it is built. The injectMembers method reads one
 * ProAIChatRepository from the stored provider and writes it through the static injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class DcaButlerActivity_MembersInjector implements MembersInjector<DcaButlerActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private DcaButlerActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  @Override
  public void injectMembers(DcaButlerActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<DcaButlerActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new DcaButlerActivity_MembersInjector(proaiRepoProvider);
  }

  /**
   * The assignment is a plain field write, so the field must be reachable from this package and
   * the activity must not be null.
   */
  public static void injectProaiRepo(DcaButlerActivity instance, ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
