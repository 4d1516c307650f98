/*
 * Fills the seven dependency fields of an existing DissipativeEngine from Dagger providers, and
 * leaves constructing the engine to its caller. create keeps the providers, and each injectMembers
 * call reads every provider once. It hands the values to the static inject methods, which assign
 * the fields directly, so those fields cannot be private. The static methods keep no state and can
 * set one field on their own.
 */
package org.callavia.phoneos.agent.dissipative;

import dagger.MembersInjector;
import dagger.internal.Provider;

import org.callavia.phoneos.blockchain.data.Web3Repository;
import org.callavia.phoneos.dapp.AutoTradeService;
import org.callavia.phoneos.defi.ProSwapClient;
import org.callavia.phoneos.protocol.erc8004.AgentDiscoveryProtocol;
import org.callavia.phoneos.protocol.x402.PaymentChannel;
import org.callavia.phoneos.wallet.TransactionSigner;
import org.callavia.phoneos.wallet.WalletManager;

public final class DissipativeEngine_MembersInjector implements MembersInjector<DissipativeEngine> {
  /**
   * Read only in injectMembers. How each provider was bound decides whether the engine receives a
   * shared object or a new one on each get call.
   */
  private final Provider<Web3Repository> web3RepositoryProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private final Provider<TransactionSigner> transactionSignerProvider;

  private final Provider<AutoTradeService> autoTradeServiceProvider;

  private final Provider<AgentDiscoveryProtocol> agentDiscoveryProtocolProvider;

  private final Provider<PaymentChannel> paymentChannelProvider;

  private final Provider<ProSwapClient> proSwapClientProvider;

  /**
   * Private, so create is the only way to get an instance. Null providers are stored as given and
   * fail only when injectMembers calls get on them.
   */
  private DissipativeEngine_MembersInjector(Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<TransactionSigner> transactionSignerProvider,
      Provider<AutoTradeService> autoTradeServiceProvider,
      Provider<AgentDiscoveryProtocol> agentDiscoveryProtocolProvider,
      Provider<PaymentChannel> paymentChannelProvider,
      Provider<ProSwapClient> proSwapClientProvider) {
    this.web3RepositoryProvider = web3RepositoryProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.transactionSignerProvider = transactionSignerProvider;
    this.autoTradeServiceProvider = autoTradeServiceProvider;
    this.agentDiscoveryProtocolProvider = agentDiscoveryProtocolProvider;
    this.paymentChannelProvider = paymentChannelProvider;
    this.proSwapClientProvider = proSwapClientProvider;
  }

  /**
   * Sets the web3 repository first and the ProSwap client last. An exception from any get stops
   * the sequence, leaving earlier fields assigned and later ones unchanged.
   */
  @Override
  public void injectMembers(DissipativeEngine instance) {
    injectWeb3Repository(instance, web3RepositoryProvider.get());
    injectWalletManager(instance, walletManagerProvider.get());
    injectTransactionSigner(instance, transactionSignerProvider.get());
    injectAutoTradeService(instance, autoTradeServiceProvider.get());
    injectAgentDiscoveryProtocol(instance, agentDiscoveryProtocolProvider.get());
    injectPaymentChannel(instance, paymentChannelProvider.get());
    injectProSwapClient(instance, proSwapClientProvider.get());
  }

  /**
   * Builds a new injector on every call without calling any provider, so dependencies are resolved
   * only when injectMembers runs.
   */
  public static MembersInjector<DissipativeEngine> create(
      Provider<Web3Repository> web3RepositoryProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<TransactionSigner> transactionSignerProvider,
      Provider<AutoTradeService> autoTradeServiceProvider,
      Provider<AgentDiscoveryProtocol> agentDiscoveryProtocolProvider,
      Provider<PaymentChannel> paymentChannelProvider,
      Provider<ProSwapClient> proSwapClientProvider) {
    return new DissipativeEngine_MembersInjector(web3RepositoryProvider, walletManagerProvider, transactionSignerProvider, autoTradeServiceProvider, agentDiscoveryProtocolProvider, paymentChannelProvider, proSwapClientProvider);
  }

  /**
   * Plain assignment with no check, so a null argument clears the field. The other six inject
   * methods below work the same way, each for its own field.
   */
  public static void injectWeb3Repository(DissipativeEngine instance,
      Web3Repository web3Repository) {
    instance.web3Repository = web3Repository;
  }

  public static void injectWalletManager(DissipativeEngine instance, WalletManager walletManager) {
    instance.walletManager = walletManager;
  }

  public static void injectTransactionSigner(DissipativeEngine instance,
      TransactionSigner transactionSigner) {
    instance.transactionSigner = transactionSigner;
  }

  public static void injectAutoTradeService(DissipativeEngine instance,
      AutoTradeService autoTradeService) {
    instance.autoTradeService = autoTradeService;
  }

  public static void injectAgentDiscoveryProtocol(DissipativeEngine instance,
      AgentDiscoveryProtocol agentDiscoveryProtocol) {
    instance.agentDiscoveryProtocol = agentDiscoveryProtocol;
  }

  public static void injectPaymentChannel(DissipativeEngine instance,
      PaymentChannel paymentChannel) {
    instance.paymentChannel = paymentChannel;
  }

  /**
   * Last step of injectMembers. Once it returns, every field above holds the value that came from
   * its provider.
   */
  public static void injectProSwapClient(DissipativeEngine instance, ProSwapClient proSwapClient) {
    instance.proSwapClient = proSwapClient;
  }
}
