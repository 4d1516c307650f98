/*
 * Supplies GetPositionsTool instances to Dagger. create captures an ExchangeRepository provider
 * once, and each get pulls a repository from it and passes it to newInstance, which constructs the
 * tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class GetPositionsTool_Factory implements Factory<GetPositionsTool> {
  private final Provider<ExchangeRepository> exchangeRepositoryProvider;

  private GetPositionsTool_Factory(Provider<ExchangeRepository> exchangeRepositoryProvider) {
    this.exchangeRepositoryProvider = exchangeRepositoryProvider;
  }

  @Override
  public GetPositionsTool get() {
    // The provider is asked again on every call, so a scoped repository is shared between tools
    // while an unscoped one is new each time.
    return newInstance(exchangeRepositoryProvider.get());
  }

  public static GetPositionsTool_Factory create(
      Provider<ExchangeRepository> exchangeRepositoryProvider) {
    return new GetPositionsTool_Factory(exchangeRepositoryProvider);
  }

  public static GetPositionsTool newInstance(ExchangeRepository exchangeRepository) {
    return new GetPositionsTool(exchangeRepository);
  }
}
