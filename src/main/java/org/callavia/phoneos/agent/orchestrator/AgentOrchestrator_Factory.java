/*
 * Builds AgentOrchestrator instances for Dagger from five providers: a cloud inference engine, a
 * local bridge, an API key manager, a Web3 repository and a wallet repository. create() wraps the
 * providers. get() asks each provider for a value at the moment of the call and passes the results
 * to newInstance(), which runs the constructor. The factory keeps no instance of its own, so every
 * get() yields a new orchestrator.
 */
package org.callavia.phoneos.agent.orchestrator;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.agent.cloud.CloudInferenceEngine;
import org.callavia.phoneos.agent.local.LlamaCppBridge;
import org.callavia.phoneos.agent.provider.APIKeyManager;
import org.callavia.phoneos.blockchain.data.Web3Repository;
import org.callavia.phoneos.wallet.data.WalletRepository;

public final class AgentOrchestrator_Factory implements Factory<AgentOrchestrator> {
  private final Provider<CloudInferenceEngine> cloudEngineProvider;

  private final Provider<LlamaCppBridge> localBridgeProvider;

  private final Provider<APIKeyManager> apiKeyManagerProvider;

  private final Provider<Web3Repository> web3RepositoryProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  /**
   * The constructor is private, so instances of this factory come only from create().
   */
  private AgentOrchestrator_Factory(Provider<CloudInferenceEngine> cloudEngineProvider,
      Provider<LlamaCppBridge> localBridgeProvider,
      Provider<APIKeyManager> apiKeyManagerProvider,
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider) {
    this.cloudEngineProvider = cloudEngineProvider;
    this.localBridgeProvider = localBridgeProvider;
    this.apiKeyManagerProvider = apiKeyManagerProvider;
    this.web3RepositoryProvider = web3RepositoryProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
  }

  @Override
  public AgentOrchestrator get() {
    // Java evaluates arguments left to right, so the providers are queried in
    // constructor-parameter order. If one provider throws, construction stops before the later
    // providers are asked.
    return newInstance(cloudEngineProvider.get(), localBridgeProvider.get(), apiKeyManagerProvider.get(), web3RepositoryProvider.get(), walletRepositoryProvider.get());
  }

  public static AgentOrchestrator_Factory create(
      Provider<CloudInferenceEngine> cloudEngineProvider,
      Provider<LlamaCppBridge> localBridgeProvider,
      Provider<APIKeyManager> apiKeyManagerProvider,
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider) {
    return new AgentOrchestrator_Factory(cloudEngineProvider, localBridgeProvider, apiKeyManagerProvider, web3RepositoryProvider, walletRepositoryProvider);
  }

  /**
   * Calls the constructor directly with dependencies that are already resolved, so it can be used
   * without any providers. The parameter order must match the AgentOrchestrator constructor.
   */
  public static AgentOrchestrator newInstance(CloudInferenceEngine cloudEngine,
      LlamaCppBridge localBridge, APIKeyManager apiKeyManager, Web3Repository web3Repository,
      WalletRepository walletRepository) {
    return new AgentOrchestrator(cloudEngine, localBridge, apiKeyManager, web3Repository, walletRepository);
  }
}
