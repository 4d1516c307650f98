/*
 * Supplies the GridViewModel KeyModule flag as a Dagger Factory. It uses one shared instance that
 * is created lazily by the nested holder class.
 */
package org.callavia.phoneos.exchange.ui.grid;

import dagger.internal.Factory;

public final class GridViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true from provide() into a Boolean.
    return provide();
  }

  public static GridViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GridViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GridViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GridViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
