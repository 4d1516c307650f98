/*
 * Creates a HostSwitchManager by passing a Context from the provider to its constructor. A new
 * manager is built on each get.
 */
package org.callavia.phoneos.exchange.network;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HostSwitchManager_Factory implements Factory<HostSwitchManager> {
  private final Provider<Context> contextProvider;

  private HostSwitchManager_Factory(Provider<Context> contextProvider) {
    // Kept unresolved until get runs.
    this.contextProvider = contextProvider;
  }

  @Override
  public HostSwitchManager get() {
    return newInstance(contextProvider.get());
  }

  public static HostSwitchManager_Factory create(Provider<Context> contextProvider) {
    return new HostSwitchManager_Factory(contextProvider);
  }

  public static HostSwitchManager newInstance(Context context) {
    // Constructor call only: no module, and no null check is needed.
    return new HostSwitchManager(context);
  }
}
