/*
 * Supplies AgentDiscoveryProtocol objects with no inputs. create() returns one shared factory, and
 * each get() call builds a new protocol.
 */
package org.callavia.phoneos.protocol.erc8004;

import dagger.internal.Factory;

public final class AgentDiscoveryProtocol_Factory implements Factory<AgentDiscoveryProtocol> {
  @Override
  public AgentDiscoveryProtocol get() {
    return newInstance();
  }

  public static AgentDiscoveryProtocol_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AgentDiscoveryProtocol newInstance() {
    return new AgentDiscoveryProtocol();
  }

  /**
   * The JVM sets up this holder class only when create() first reads INSTANCE, so the single
   * factory is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final AgentDiscoveryProtocol_Factory INSTANCE = new AgentDiscoveryProtocol_Factory();
  }
}
