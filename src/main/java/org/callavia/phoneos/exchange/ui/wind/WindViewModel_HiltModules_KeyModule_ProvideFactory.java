/*
 * Returns the true value that KeyModule contributes for WindViewModel. The same factory object is
 * returned to every caller.
 */
package org.callavia.phoneos.exchange.ui.wind;

import dagger.internal.Factory;

public final class WindViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WindViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WindViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on the first create call, so INSTANCE exists once.
   */
  private static final class InstanceHolder {
    static final WindViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WindViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
