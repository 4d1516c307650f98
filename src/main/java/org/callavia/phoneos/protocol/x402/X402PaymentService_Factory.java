/*
 * Supplies X402PaymentService objects with no inputs. create() always returns the same lazily made
 * factory, and its get() builds a new service each time.
 */
package org.callavia.phoneos.protocol.x402;

import dagger.internal.Factory;

public final class X402PaymentService_Factory implements Factory<X402PaymentService> {
  @Override
  public X402PaymentService get() {
    return newInstance();
  }

  public static X402PaymentService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static X402PaymentService newInstance() {
    return new X402PaymentService();
  }

  private static final class InstanceHolder {
    static final X402PaymentService_Factory INSTANCE = new X402PaymentService_Factory();
  }
}
