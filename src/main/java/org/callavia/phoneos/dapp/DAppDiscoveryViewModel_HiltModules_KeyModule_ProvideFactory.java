/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. create() hands out a single instance that the
 * holder class builds on first access, and get() returns the constant true boxed as a Boolean.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;

public final class DAppDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DAppDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DAppDiscoveryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DAppDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DAppDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
