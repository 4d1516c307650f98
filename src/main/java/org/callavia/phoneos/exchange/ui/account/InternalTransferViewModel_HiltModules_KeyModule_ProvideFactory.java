/*
 * Exposes KeyModule's Boolean entry as a Dagger factory; create hands out one shared instance, and
 * get boxes the result of KeyModule.provide.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class InternalTransferViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InternalTransferViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InternalTransferViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds the shared instance exactly once, on the first call to create.
   */
  private static final class InstanceHolder {
    static final InternalTransferViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InternalTransferViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
