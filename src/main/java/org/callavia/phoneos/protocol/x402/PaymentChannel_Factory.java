/*
 * Builds PaymentChannel objects around an X402PaymentService. create() keeps a provider of the
 * service, and each get() fetches a service from it and hands it to newInstance(), which calls the
 * constructor.
 */
package org.callavia.phoneos.protocol.x402;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PaymentChannel_Factory implements Factory<PaymentChannel> {
  private final Provider<X402PaymentService> paymentServiceProvider;

  private PaymentChannel_Factory(Provider<X402PaymentService> paymentServiceProvider) {
    this.paymentServiceProvider = paymentServiceProvider;
  }

  @Override
  public PaymentChannel get() {
    return newInstance(paymentServiceProvider.get());
  }

  public static PaymentChannel_Factory create(Provider<X402PaymentService> paymentServiceProvider) {
    return new PaymentChannel_Factory(paymentServiceProvider);
  }

  /**
   * Callers that already hold a service can use this directly, with no provider involved.
   */
  public static PaymentChannel newInstance(X402PaymentService paymentService) {
    return new PaymentChannel(paymentService);
  }
}
