/*
 * Supplies APIKeyManager instances built from an Android Context taken from a provider. get()
 * resolves the context on each call and constructs a new manager through newInstance(). create()
 * is the only way to obtain the factory, because its constructor is private.
 */
package org.callavia.phoneos.agent.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class APIKeyManager_Factory implements Factory<APIKeyManager> {
  private final Provider<Context> contextProvider;

  private APIKeyManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public APIKeyManager get() {
    return newInstance(contextProvider.get());
  }

  public static APIKeyManager_Factory create(Provider<Context> contextProvider) {
    return new APIKeyManager_Factory(contextProvider);
  }

  public static APIKeyManager newInstance(Context context) {
    return new APIKeyManager(context);
  }
}
