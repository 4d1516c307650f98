/*
 * Supplies GetKlineSummaryTool instances to Dagger. create captures an ExchangeRepository
 * provider, and each get pulls a repository from it and hands it to newInstance, which runs the
 * tool's constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class GetKlineSummaryTool_Factory implements Factory<GetKlineSummaryTool> {
  private final Provider<ExchangeRepository> exchangeRepositoryProvider;

  private GetKlineSummaryTool_Factory(Provider<ExchangeRepository> exchangeRepositoryProvider) {
    this.exchangeRepositoryProvider = exchangeRepositoryProvider;
  }

  @Override
  public GetKlineSummaryTool get() {
    // A fresh tool is built on each call; whether the repository is shared with the other exchange
    // tools depends on its provider's scope.
    return newInstance(exchangeRepositoryProvider.get());
  }

  public static GetKlineSummaryTool_Factory create(
      Provider<ExchangeRepository> exchangeRepositoryProvider) {
    return new GetKlineSummaryTool_Factory(exchangeRepositoryProvider);
  }

  public static GetKlineSummaryTool newInstance(ExchangeRepository exchangeRepository) {
    return new GetKlineSummaryTool(exchangeRepository);
  }
}
