/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. create() returns one lazily made shared
 * instance, and get() boxes the unchanging result of the static provide().
 */
package org.callavia.phoneos.ui.screen;

import dagger.internal.Factory;

public final class BridgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BridgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BridgeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BridgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BridgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
