/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. The factory has no state, so
 * create() returns one shared instance from InstanceHolder, which is built the first time the
 * holder class is loaded. get() boxes the constant true.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;

public final class AssetDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AssetDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AssetDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AssetDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AssetDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
