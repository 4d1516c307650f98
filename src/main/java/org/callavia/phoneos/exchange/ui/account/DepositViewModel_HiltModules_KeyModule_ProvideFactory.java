/*
 * Provides KeyModule's true entry for DepositViewModel through Factory<Boolean>. create returns a
 * single instance that the nested holder class builds lazily, and get boxes what provide returns.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class DepositViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DepositViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DepositViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DepositViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DepositViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
