/*
 * Supplies AiCardStore instances to Dagger from a Context provider and a ProAIChatApi provider.
 * create captures both providers once. get pulls a fresh value from each and passes them to
 * newInstance, which calls the two-argument constructor.
 */
package org.callavia.phoneos.proai.cards;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.proai.ProAIChatApi;

public final class AiCardStore_Factory implements Factory<AiCardStore> {
  private final Provider<Context> contextProvider;

  private final Provider<ProAIChatApi> proAIChatApiProvider;

  private AiCardStore_Factory(Provider<Context> contextProvider,
      Provider<ProAIChatApi> proAIChatApiProvider) {
    this.contextProvider = contextProvider;
    this.proAIChatApiProvider = proAIChatApiProvider;
  }

  @Override
  public AiCardStore get() {
    // The Context is passed first and the chat API second, matching the constructor's parameter
    // order; swapping the providers in create would not compile, because their types differ.
    return newInstance(contextProvider.get(), proAIChatApiProvider.get());
  }

  public static AiCardStore_Factory create(Provider<Context> contextProvider,
      Provider<ProAIChatApi> proAIChatApiProvider) {
    return new AiCardStore_Factory(contextProvider, proAIChatApiProvider);
  }

  public static AiCardStore newInstance(Context context, ProAIChatApi proAIChatApi) {
    return new AiCardStore(context, proAIChatApi);
  }
}
