/*
 * Supplies QuantTokenStore objects to Dagger through a no-argument constructor. The factory holds
 * no state, so create returns one shared instance.
 */
package org.callavia.phoneos.exchange.quant.network;

import dagger.internal.Factory;

public final class QuantTokenStore_Factory implements Factory<QuantTokenStore> {
  @Override
  public QuantTokenStore get() {
    // Even with the shared factory, each get builds a new store.
    return newInstance();
  }

  public static QuantTokenStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QuantTokenStore newInstance() {
    return new QuantTokenStore();
  }

  private static final class InstanceHolder {
    static final QuantTokenStore_Factory INSTANCE = new QuantTokenStore_Factory();
  }
}
