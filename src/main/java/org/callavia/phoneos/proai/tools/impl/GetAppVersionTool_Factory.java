/*
 * Supplies GetAppVersionTool instances to Dagger without dependencies, so one factory object
 * serves all callers.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;

public final class GetAppVersionTool_Factory implements Factory<GetAppVersionTool> {
  @Override
  public GetAppVersionTool get() {
    return newInstance();
  }

  public static GetAppVersionTool_Factory create() {
    // Returns the shared holder instance instead of allocating a factory, since this factory has
    // no state.
    return InstanceHolder.INSTANCE;
  }

  public static GetAppVersionTool newInstance() {
    return new GetAppVersionTool();
  }

  private static final class InstanceHolder {
    /**
     * The nested holder class delays creating the instance until create first touches it, and
     * class initialization guarantees that only one is made.
     */
    static final GetAppVersionTool_Factory INSTANCE = new GetAppVersionTool_Factory();
  }
}
