/*
 * Builds KycViewModel objects for Dagger from an ExchangeRepository provider and a Context
 * provider. create() stores both providers, and each get() resolves them and passes them to the
 * constructor through newInstance.
 */
package org.callavia.phoneos.exchange.ui.kyc;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class KycViewModel_Factory implements Factory<KycViewModel> {
  private final Provider<ExchangeRepository> repositoryProvider;

  private final Provider<Context> appContextProvider;

  private KycViewModel_Factory(Provider<ExchangeRepository> repositoryProvider,
      Provider<Context> appContextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public KycViewModel get() {
    // The repository goes first and the context second, which is the order newInstance and the
    // KycViewModel constructor take. A new instance is returned on each call.
    return newInstance(repositoryProvider.get(), appContextProvider.get());
  }

  public static KycViewModel_Factory create(Provider<ExchangeRepository> repositoryProvider,
      Provider<Context> appContextProvider) {
    return new KycViewModel_Factory(repositoryProvider, appContextProvider);
  }

  public static KycViewModel newInstance(ExchangeRepository repository, Context appContext) {
    return new KycViewModel(repository, appContext);
  }
}
