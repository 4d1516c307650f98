/*
 * Builds a HostSwitchInterceptor around a HostSwitchManager that is fetched from a provider on
 * each get. It calls the constructor directly, so no null check is needed.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HostSwitchInterceptor_Factory implements Factory<HostSwitchInterceptor> {
  private final Provider<HostSwitchManager> hostSwitchManagerProvider;

  private HostSwitchInterceptor_Factory(
      Provider<HostSwitchManager> hostSwitchManagerProvider) {
    // Stored unresolved; the manager is only requested once get runs.
    this.hostSwitchManagerProvider = hostSwitchManagerProvider;
  }

  @Override
  public HostSwitchInterceptor get() {
    // Each call makes a new interceptor, and whether the manager is shared depends on the
    // provider.
    return newInstance(hostSwitchManagerProvider.get());
  }

  public static HostSwitchInterceptor_Factory create(
      Provider<HostSwitchManager> hostSwitchManagerProvider) {
    return new HostSwitchInterceptor_Factory(hostSwitchManagerProvider);
  }

  public static HostSwitchInterceptor newInstance(HostSwitchManager hostSwitchManager) {
    // Direct entry point for callers that already have a manager.
    return new HostSwitchInterceptor(hostSwitchManager);
  }
}
