/*
 * Supplies the true value that KeyModule provides for ExplorerViewModel. All callers share one
 * factory object.
 */
package org.callavia.phoneos.explorer;

import dagger.internal.Factory;

public final class ExplorerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExplorerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExplorerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on the first create call, so INSTANCE is built once and reused
   * by every later call.
   */
  private static final class InstanceHolder {
    static final ExplorerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExplorerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
