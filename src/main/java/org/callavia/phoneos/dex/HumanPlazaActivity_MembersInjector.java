/*
 * Supplies a HumanPlazaActivity with its proaiRepo. The provider passed to create is stored, and
 * injectMembers gets a ProAIChatRepository from it and assigns it through injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class HumanPlazaActivity_MembersInjector implements MembersInjector<HumanPlazaActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private HumanPlazaActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  /**
   * The activity must already exist. This only sets a field and runs no other setup, and repeated
   * calls overwrite the field.
   */
  @Override
  public void injectMembers(HumanPlazaActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<HumanPlazaActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new HumanPlazaActivity_MembersInjector(proaiRepoProvider);
  }

  public static void injectProaiRepo(HumanPlazaActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
