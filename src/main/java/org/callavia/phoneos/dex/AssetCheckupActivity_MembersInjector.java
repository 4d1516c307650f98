/*
 * Sets the exchangeRepo field on an AssetCheckupActivity after it is built. The create method
 * keeps an ExchangeRepository provider, and injectMembers takes one value from it and passes it to
 * injectExchangeRepo.
 */
package org.callavia.phoneos.dex;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class AssetCheckupActivity_MembersInjector implements MembersInjector<AssetCheckupActivity> {
  private final Provider<ExchangeRepository> exchangeRepoProvider;

  private AssetCheckupActivity_MembersInjector(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    this.exchangeRepoProvider = exchangeRepoProvider;
  }

  /**
   * The provider is asked on every call, so injecting the same activity twice fetches a repository
   * and assigns it again.
   */
  @Override
  public void injectMembers(AssetCheckupActivity instance) {
    injectExchangeRepo(instance, exchangeRepoProvider.get());
  }

  public static MembersInjector<AssetCheckupActivity> create(
      Provider<ExchangeRepository> exchangeRepoProvider) {
    return new AssetCheckupActivity_MembersInjector(exchangeRepoProvider);
  }

  public static void injectExchangeRepo(AssetCheckupActivity instance,
      ExchangeRepository exchangeRepo) {
    instance.exchangeRepo = exchangeRepo;
  }
}
