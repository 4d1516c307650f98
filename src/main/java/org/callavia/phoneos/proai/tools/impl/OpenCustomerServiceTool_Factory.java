/*
 * Supplies OpenCustomerServiceTool instances to Dagger. create stores a SystemTools provider, and
 * each get pulls a SystemTools from it and hands it to newInstance, which runs the tool's
 * constructor.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.usecase.SystemTools;

public final class OpenCustomerServiceTool_Factory implements Factory<OpenCustomerServiceTool> {
  private final Provider<SystemTools> systemToolsProvider;

  private OpenCustomerServiceTool_Factory(Provider<SystemTools> systemToolsProvider) {
    this.systemToolsProvider = systemToolsProvider;
  }

  @Override
  public OpenCustomerServiceTool get() {
    // Each call builds a new tool. It shares a SystemTools object with ExplainConceptTool only if
    // that provider is scoped.
    return newInstance(systemToolsProvider.get());
  }

  public static OpenCustomerServiceTool_Factory create(
      Provider<SystemTools> systemToolsProvider) {
    return new OpenCustomerServiceTool_Factory(systemToolsProvider);
  }

  public static OpenCustomerServiceTool newInstance(SystemTools systemTools) {
    return new OpenCustomerServiceTool(systemTools);
  }
}
