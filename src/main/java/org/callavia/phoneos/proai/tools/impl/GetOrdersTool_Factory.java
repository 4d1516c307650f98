/*
 * Supplies GetOrdersTool instances to Dagger. create stores an ExchangeRepository provider, and
 * each get pulls a repository from it and hands it to newInstance, which builds the tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class GetOrdersTool_Factory implements Factory<GetOrdersTool> {
  private final Provider<ExchangeRepository> exchangeRepositoryProvider;

  private GetOrdersTool_Factory(Provider<ExchangeRepository> exchangeRepositoryProvider) {
    this.exchangeRepositoryProvider = exchangeRepositoryProvider;
  }

  @Override
  public GetOrdersTool get() {
    // A new tool is built per call, and the repository's identity across calls depends on how its
    // provider is scoped.
    return newInstance(exchangeRepositoryProvider.get());
  }

  public static GetOrdersTool_Factory create(
      Provider<ExchangeRepository> exchangeRepositoryProvider) {
    return new GetOrdersTool_Factory(exchangeRepositoryProvider);
  }

  public static GetOrdersTool newInstance(ExchangeRepository exchangeRepository) {
    return new GetOrdersTool(exchangeRepository);
  }
}
