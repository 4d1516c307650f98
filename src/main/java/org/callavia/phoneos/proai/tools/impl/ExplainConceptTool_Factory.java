/*
 * Supplies ExplainConceptTool instances to Dagger. create stores a SystemTools provider, and each
 * get takes a SystemTools from it and passes it to newInstance, which builds the tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.usecase.SystemTools;

public final class ExplainConceptTool_Factory implements Factory<ExplainConceptTool> {
  private final Provider<SystemTools> systemToolsProvider;

  private ExplainConceptTool_Factory(Provider<SystemTools> systemToolsProvider) {
    this.systemToolsProvider = systemToolsProvider;
  }

  @Override
  public ExplainConceptTool get() {
    // A new tool is made on every call; whether tools share one SystemTools depends on that
    // provider's scope.
    return newInstance(systemToolsProvider.get());
  }

  public static ExplainConceptTool_Factory create(Provider<SystemTools> systemToolsProvider) {
    return new ExplainConceptTool_Factory(systemToolsProvider);
  }

  public static ExplainConceptTool newInstance(SystemTools systemTools) {
    return new ExplainConceptTool(systemTools);
  }
}
