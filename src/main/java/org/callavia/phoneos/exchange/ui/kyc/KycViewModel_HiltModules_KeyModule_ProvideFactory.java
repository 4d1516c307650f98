/*
 * Supplies the KycViewModel KeyModule flag as a Dagger Factory. It uses one shared instance that
 * is created lazily by the nested holder class.
 */
package org.callavia.phoneos.exchange.ui.kyc;

import dagger.internal.Factory;

public final class KycViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true from provide() into a Boolean.
    return provide();
  }

  public static KycViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KycViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final KycViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KycViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
