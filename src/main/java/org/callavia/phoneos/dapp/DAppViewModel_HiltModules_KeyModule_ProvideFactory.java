/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. create() returns one instance, which the
 * holder class builds lazily, and get() boxes the constant true.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;

public final class DAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DAppViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
