/*
 * Assigns an ExchangeRepository to the exchangeRepo field of a DailyBriefActivity. The
 * injectMembers method fetches the repository from the provider given to create and hands the
 * write to injectExchangeRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class DailyBriefActivity_MembersInjector implements MembersInjector<DailyBriefActivity> {
  private final Provider<ExchangeRepository> exchangeRepoProvider;

  private DailyBriefActivity_MembersInjector(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    this.exchangeRepoProvider = exchangeRepoProvider;
  }

  @Override
  public void injectMembers(DailyBriefActivity instance) {
    injectExchangeRepo(instance, exchangeRepoProvider.get());
  }

  public static MembersInjector<DailyBriefActivity> create(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    return new DailyBriefActivity_MembersInjector(exchangeRepoProvider);
  }

  /**
   * Usable without a provider when a caller supplies its own repository. Whatever is passed, null
   * included, is stored unchanged.
   */
  public static void injectExchangeRepo(DailyBriefActivity instance,
      ExchangeRepository exchangeRepo) {
    instance.exchangeRepo = exchangeRepo;
  }
}
