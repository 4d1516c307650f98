/*
 * Supplies KeyModule's constant true for ExchangeAccountViewModel as a Factory<Boolean>. create
 * always returns the same instance, which the nested holder class builds on first access, and get
 * boxes the value from provide.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class ExchangeAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExchangeAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExchangeAccountViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ExchangeAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExchangeAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
