/*
 * Supplies KeyModule's Boolean map entry: get and the static provide both delegate to
 * KeyModule.provide, which returns true.
 */
package org.callavia.phoneos.exchange.ui.binding;

import dagger.internal.Factory;

public final class BindPromptViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BindPromptViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so one instance is shared, built on first use by the holder's
    // static initializer.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BindPromptViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BindPromptViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BindPromptViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
