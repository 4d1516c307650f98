/*
 * Sets the proaiRepo field of an InviteCenterActivity. The create method wraps a
 * ProAIChatRepository provider, and injectMembers asks it for a repository and passes that to
 * injectProaiRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatRepository;

public final class InviteCenterActivity_MembersInjector implements MembersInjector<InviteCenterActivity> {
  private final Provider<ProAIChatRepository> proaiRepoProvider;

  private InviteCenterActivity_MembersInjector(Provider<ProAIChatRepository> proaiRepoProvider) {
    this.proaiRepoProvider = proaiRepoProvider;
  }

  /**
   * The provider is asked only here, at injection time, so create itself never asks the provider
   * for a repository.
   */
  @Override
  public void injectMembers(InviteCenterActivity instance) {
    injectProaiRepo(instance, proaiRepoProvider.get());
  }

  public static MembersInjector<InviteCenterActivity> create(
      Provider<ProAIChatRepository> proaiRepoProvider) {
    return new InviteCenterActivity_MembersInjector(proaiRepoProvider);
  }

  public static void injectProaiRepo(InviteCenterActivity instance,
      ProAIChatRepository proaiRepo) {
    instance.proaiRepo = proaiRepo;
  }
}
