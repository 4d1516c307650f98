/*
 * Creates LlamaCppBridge objects for Dagger, passing the Android Context from its provider to the
 * constructor. get asks the provider again on every call, and newInstance lets a caller skip the
 * provider.
 */
package org.callavia.phoneos.agent.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LlamaCppBridge_Factory implements Factory<LlamaCppBridge> {
  private final Provider<Context> contextProvider;

  private LlamaCppBridge_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LlamaCppBridge get() {
    return newInstance(contextProvider.get());
  }

  public static LlamaCppBridge_Factory create(Provider<Context> contextProvider) {
    return new LlamaCppBridge_Factory(contextProvider);
  }

  public static LlamaCppBridge newInstance(Context context) {
    return new LlamaCppBridge(context);
  }
}
