/*
 * Exposes KeyModule's constant true entry for AccountDetailViewModel as a Dagger Factory<Boolean>.
 * create always returns one shared instance, which the nested holder class builds on first access,
 * and get boxes the value returned by provide.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;

public final class AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AccountDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
