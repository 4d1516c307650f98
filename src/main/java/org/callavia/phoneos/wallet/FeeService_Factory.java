/*
 * Provides FeeService, which needs no dependencies. create() hands back one shared factory from
 * InstanceHolder, while get() still constructs a new FeeService on every call.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;

public final class FeeService_Factory implements Factory<FeeService> {
  @Override
  public FeeService get() {
    return newInstance();
  }

  public static FeeService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FeeService newInstance() {
    return new FeeService();
  }

  private static final class InstanceHolder {
    static final FeeService_Factory INSTANCE = new FeeService_Factory();
  }
}
