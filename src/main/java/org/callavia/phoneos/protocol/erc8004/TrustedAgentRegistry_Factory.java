/*
 * Builds TrustedAgentRegistry objects, each wired to an AgentDiscoveryProtocol. create() stores a
 * provider of the protocol, get() asks that provider for one, and newInstance() passes it to the
 * constructor.
 */
package org.callavia.phoneos.protocol.erc8004;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TrustedAgentRegistry_Factory implements Factory<TrustedAgentRegistry> {
  private final Provider<AgentDiscoveryProtocol> discoveryProtocolProvider;

  private TrustedAgentRegistry_Factory(
      Provider<AgentDiscoveryProtocol> discoveryProtocolProvider) {
    this.discoveryProtocolProvider = discoveryProtocolProvider;
  }

  @Override
  public TrustedAgentRegistry get() {
    // The provider is asked again on every call, so whether registries share one protocol depends
    // only on how that provider is bound.
    return newInstance(discoveryProtocolProvider.get());
  }

  public static TrustedAgentRegistry_Factory create(
      Provider<AgentDiscoveryProtocol> discoveryProtocolProvider) {
    return new TrustedAgentRegistry_Factory(discoveryProtocolProvider);
  }

  public static TrustedAgentRegistry newInstance(AgentDiscoveryProtocol discoveryProtocol) {
    return new TrustedAgentRegistry(discoveryProtocol);
  }
}
