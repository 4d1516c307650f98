/*
 * Supplies the P2PViewModel KeyModule flag as a Dagger Factory. It uses one shared instance that
 * is created lazily by the nested holder class.
 */
package org.callavia.phoneos.exchange.ui.p2p;

import dagger.internal.Factory;

public final class P2PViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true from provide() into a Boolean.
    return provide();
  }

  public static P2PViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return P2PViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final P2PViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new P2PViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
