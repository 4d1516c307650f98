/*
 * Supplies GetMarketTickerTool instances to Dagger. create stores an ExchangeRepository provider,
 * and each get takes one repository from it and passes it to newInstance, which calls the
 * constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class GetMarketTickerTool_Factory implements Factory<GetMarketTickerTool> {
  private final Provider<ExchangeRepository> exchangeRepositoryProvider;

  private GetMarketTickerTool_Factory(Provider<ExchangeRepository> exchangeRepositoryProvider) {
    this.exchangeRepositoryProvider = exchangeRepositoryProvider;
  }

  @Override
  public GetMarketTickerTool get() {
    // Each call yields a new tool; the repository it wraps is whatever the provider returns,
    // possibly the same object used by the other exchange tools.
    return newInstance(exchangeRepositoryProvider.get());
  }

  public static GetMarketTickerTool_Factory create(
      Provider<ExchangeRepository> exchangeRepositoryProvider) {
    return new GetMarketTickerTool_Factory(exchangeRepositoryProvider);
  }

  public static GetMarketTickerTool newInstance(ExchangeRepository exchangeRepository) {
    return new GetMarketTickerTool(exchangeRepository);
  }
}
