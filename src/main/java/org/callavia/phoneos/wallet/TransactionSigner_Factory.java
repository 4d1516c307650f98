/*
 * Provides TransactionSigner, whose constructor takes no arguments. create() returns the single
 * factory held in InstanceHolder, created on first use, and get() builds a new signer each time.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;

public final class TransactionSigner_Factory implements Factory<TransactionSigner> {
  @Override
  public TransactionSigner get() {
    return newInstance();
  }

  public static TransactionSigner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransactionSigner newInstance() {
    return new TransactionSigner();
  }

  private static final class InstanceHolder {
    static final TransactionSigner_Factory INSTANCE = new TransactionSigner_Factory();
  }
}
