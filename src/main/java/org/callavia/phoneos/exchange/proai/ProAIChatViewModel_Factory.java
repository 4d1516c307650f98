/*
 * Supplies ProAIChatViewModel objects to Dagger from six stored providers, one per constructor
 * argument. get pulls a value from each provider and passes them to newInstance, which calls the
 * view model constructor directly. create is the only way to build the factory, since its
 * constructor is private.
 */
package org.callavia.phoneos.exchange.proai;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.ProZuulApi;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;

public final class ProAIChatViewModel_Factory implements Factory<ProAIChatViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ProAIChatRepository> repoProvider;

  private final Provider<ExchangeRepository> exchangeRepoProvider;

  private final Provider<SttRecorder> sttRecorderProvider;

  private final Provider<TtsPlayer> ttsPlayerProvider;

  private final Provider<ProZuulApi> proZuulApiProvider;

  /**
   * The six providers are stored as given and not queried here, so nothing is resolved until get
   * runs.
   */
  private ProAIChatViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ProAIChatRepository> repoProvider,
      Provider<ExchangeRepository> exchangeRepoProvider, Provider<SttRecorder> sttRecorderProvider,
      Provider<TtsPlayer> ttsPlayerProvider, Provider<ProZuulApi> proZuulApiProvider) {
    this.appContextProvider = appContextProvider;
    this.repoProvider = repoProvider;
    this.exchangeRepoProvider = exchangeRepoProvider;
    this.sttRecorderProvider = sttRecorderProvider;
    this.ttsPlayerProvider = ttsPlayerProvider;
    this.proZuulApiProvider = proZuulApiProvider;
  }

  @Override
  public ProAIChatViewModel get() {
    // The argument order must match newInstance and the ProAIChatViewModel constructor: context,
    // ProAIChatRepository, ExchangeRepository, SttRecorder, TtsPlayer, then ProZuulApi. Each call
    // builds a new view model.
    return newInstance(appContextProvider.get(), repoProvider.get(), exchangeRepoProvider.get(), sttRecorderProvider.get(), ttsPlayerProvider.get(), proZuulApiProvider.get());
  }

  public static ProAIChatViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ProAIChatRepository> repoProvider,
      Provider<ExchangeRepository> exchangeRepoProvider, Provider<SttRecorder> sttRecorderProvider,
      Provider<TtsPlayer> ttsPlayerProvider, Provider<ProZuulApi> proZuulApiProvider) {
    return new ProAIChatViewModel_Factory(appContextProvider, repoProvider, exchangeRepoProvider, sttRecorderProvider, ttsPlayerProvider, proZuulApiProvider);
  }

  /**
   * Needs no providers, so a view model can also be built by hand from ready objects.
   */
  public static ProAIChatViewModel newInstance(Context appContext, ProAIChatRepository repo,
      ExchangeRepository exchangeRepo, SttRecorder sttRecorder, TtsPlayer ttsPlayer,
      ProZuulApi proZuulApi) {
    return new ProAIChatViewModel(appContext, repo, exchangeRepo, sttRecorder, ttsPlayer, proZuulApi);
  }
}
