/*
 * Fills the exchangeRepo field of an already created ShkdImportConfirmActivity: create captures a
 * repository provider, and injectMembers fetches a repository from it and writes it through the
 * static injectExchangeRepo.
 */
package org.callavia.phoneos.exchange.ui;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class ShkdImportConfirmActivity_MembersInjector implements MembersInjector<ShkdImportConfirmActivity> {
  private final Provider<ExchangeRepository> exchangeRepoProvider;

  private ShkdImportConfirmActivity_MembersInjector(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    this.exchangeRepoProvider = exchangeRepoProvider;
  }

  @Override
  public void injectMembers(ShkdImportConfirmActivity instance) {
    // A new get is made on every call, so injecting the same activity twice may replace its
    // repository.
    injectExchangeRepo(instance, exchangeRepoProvider.get());
  }

  public static MembersInjector<ShkdImportConfirmActivity> create(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    return new ShkdImportConfirmActivity_MembersInjector(exchangeRepoProvider);
  }

  public static void injectExchangeRepo(ShkdImportConfirmActivity instance,
      ExchangeRepository exchangeRepo) {
    // Direct field assignment needs exchangeRepo to be non-private and visible from this package.
    instance.exchangeRepo = exchangeRepo;
  }
}
