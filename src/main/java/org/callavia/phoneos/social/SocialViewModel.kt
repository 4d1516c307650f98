/*
 * Backs a social screen that chats in one fixed group, sends and claims red packets, and trades
 * keys. It forwards user actions to shared singleton services and exposes their outcomes as
 * observable state. Construction starts three coroutines. One resolves the wallet address,
 * connects, joins the group, registers a local agent if needed, builds the RPC client and seeds
 * the key market. Another buffers incoming group messages, and the third reseeds the market
 * whenever discovered agents change. Red packet and trade outcomes land in nullable string flows,
 * which the UI shows and then resets through the matching clear methods.
 */
package org.callavia.phoneos.social

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.wallet.TransactionSigner
import org.callavia.phoneos.wallet.data.WalletRepository
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

/**
 * The repository supplies the address and credentials, and the signer is passed on to the red
 * packet and key services.
 */
class SocialViewModel @Inject constructor(
    private val walletRepository: WalletRepository,
    private val txSigner: TransactionSigner,
) : ViewModel() {

    /**
     * Set only once the startup coroutine finds an address; while it is null, the red packet and
     * trade methods stop early, and balance lookups use an empty string.
     */
    private var walletAddress: String? = null
    /**
     * Stays null until startup passes the connect and register steps, so trades started earlier
     * pass null to the service.
     */
    private var web3j: Web3j? = null

    /**
     * These four flows are the services' shared state passed through unchanged, so every instance
     * of this model sees the same values.
     */
    val relayStatus: StateFlow<P2PChatService.RelayStatus> = P2PChatService.relayStatus
    val localAgent: StateFlow<AgentProtocol.AgentInfo?> = AgentProtocol.localAgentState
    val discovered: StateFlow<List<AgentProtocol.AgentInfo>> = AgentProtocol.discoveredAgents
    val agentPresence: StateFlow<Map<String, P2PChatService.AgentPresence>> = P2PChatService.agentPresence

    /**
     * Compose snapshot list, so adding or removing a message recomposes readers directly; exposed
     * read-only through chatMessages.
     */
    private val _chatMessages = mutableStateListOf<P2PChatService.P2PMessage>()
    val chatMessages: List<P2PChatService.P2PMessage> = _chatMessages

    /**
     * Null means there is nothing to show; each update replaces the whole text.
     */
    private val _redPacketResult = MutableStateFlow<String?>(null)
    val redPacketResult: StateFlow<String?> = _redPacketResult.asStateFlow()

    private val _claimResult = MutableStateFlow<String?>(null)
    val claimResult: StateFlow<String?> = _claimResult.asStateFlow()

    // --- Key Trading ---
    private val _keyLeaderboard = MutableStateFlow<List<KeyTradingService.KeySubject>>(emptyList())
    val keyLeaderboard: StateFlow<List<KeyTradingService.KeySubject>> = _keyLeaderboard.asStateFlow()

    /**
     * Filled only by refreshMyKeys after a successful trade, so it stays empty until the first buy
     * or sell succeeds.
     */
    private val _myKeys = MutableStateFlow<List<Triple<String, Int, Double>>>(emptyList())
    val myKeys: StateFlow<List<Triple<String, Int, Double>>> = _myKeys.asStateFlow()

    private val _keyTradeResult = MutableStateFlow<String?>(null)
    val keyTradeResult: StateFlow<String?> = _keyTradeResult.asStateFlow()

    companion object {
        // The only group this model joins, posts to and keeps messages from.
        const val DEFAULT_GROUP = "probe-community"
    }

    init {
        viewModelScope.launch {
            // Without an address, every later step is skipped: connection, group join, agent
            // registration, RPC client and market seeding.
            val address = walletRepository.getWalletAddress() ?: return@launch
            walletAddress = address
            P2PChatService.connect(address)
            P2PChatService.joinGroup(DEFAULT_GROUP)
            // Registers only when no local agent exists, so a second instance reuses the one
            // already registered.
            if (AgentProtocol.localAgent == null) {
                AgentProtocol.registerLocalAgent(address, AgentRole.DEFAULT)
            }

            // Built after the address is stored, so red packets sent in that gap are announced but
            // not watched for claims.
            web3j = Web3j.build(HttpService("https://rpc.example/chain/rpc"))

            // Seed key market from all known agents
            KeyTradingService.seedFromAgents(AgentProtocol.getAllAgents())
            // The leaderboard flow changes only through update, so it is reloaded right after
            // seeding.
            refreshLeaderboard()
        }

        viewModelScope.launch {
            // Other groups are dropped and the newest 150 are kept; adding the 151st removes the
            // oldest, bringing the size back to 150.
            P2PChatService.messages.collect { msg ->
                if (msg.groupId == DEFAULT_GROUP) {
                    _chatMessages.add(msg)
                    if (_chatMessages.size > 150) _chatMessages.removeAt(0)
                }
            }
        }

        viewModelScope.launch {
            // A StateFlow collector runs once with the current list and again on each change,
            // reseeding and refreshing every time.
            AgentProtocol.discoveredAgents.collect { agents ->
                KeyTradingService.seedFromAgents(agents)
                refreshLeaderboard()
            }
        }
    }

    fun sendMessage(text: String) {
        // Blank or whitespace-only text is ignored without sending.
        if (text.isBlank()) return
        viewModelScope.launch {
            P2PChatService.sendMessage(DEFAULT_GROUP, text)
        }
    }

    fun sendRedPacket(
        totalAmount: Double,
        count: Int,
        type: RedPacketService.RedPacketType,
        message: String,
    ) {
        // Reports the missing wallet right away, without launching a coroutine.
        val addr = walletAddress ?: return _redPacketResult.update { "Wallet not connected" }
        viewModelScope.launch {
            try {
                val packet = RedPacketService.createRedPacket(addr, totalAmount, count, type, message)
                // Announces the packet with its total and count; for example, total 10.0 and count
                // 5 gives "(10.0 PROBE × 5)".
                P2PChatService.sendRedPacketMessage(
                    DEFAULT_GROUP,
                    packet.id,
                    "\uD83E\uDDE7 ${packet.message} (${packet.totalAmount} PROBE × ${packet.count})",
                )
                // Claim watching starts only when both credentials and the RPC client exist;
                // otherwise the packet is still created and announced.
                val credentials = walletRepository.getCredentials()
                val w3 = web3j
                if (credentials != null && w3 != null) {
                    RedPacketService.watchClaims(packet.id, w3, credentials, txSigner)
                }
                // Shows only the first 8 characters of the ID, followed by an ellipsis.
                _redPacketResult.update { "Red packet sent! ID: ${packet.id.take(8)}…" }
            } catch (e: Exception) {
                _redPacketResult.update { "Error: ${e.message}" }
            }
        }
    }

    fun claimRedPacket(packetId: String) {
        val addr = walletAddress ?: return _claimResult.update { "Wallet not connected" }
        viewModelScope.launch {
            try {
                val amount = RedPacketService.claimRedPacket(packetId, addr)
                _claimResult.update {
                    // Coded result: CLAIM_OK followed by the amount to four decimals (1.5 becomes
                    // "1.5000"), or CLAIM_FAIL when the service returns null.
                    if (amount != null) "CLAIM_OK:${String.format("%.4f", amount)}" else "CLAIM_FAIL"
                }
            } catch (e: Exception) {
                _claimResult.update { "Error: ${e.message}" }
            }
        }
    }

    fun clearRedPacketResult() { _redPacketResult.update { null } }
    fun clearClaimResult() { _claimResult.update { null } }

    fun buyKeys(subjectAddr: String, amount: Int = 1) {
        // A missing address returns silently here, with no trade message.
        val addr = walletAddress ?: return
        viewModelScope.launch {
            try {
                val credentials = walletRepository.getCredentials()
                // The signer is passed only when credentials were found; otherwise both are null.
                val trade = KeyTradingService.buyKeys(addr, subjectAddr, amount, web3j, credentials, txSigner.takeIf { credentials != null })
                // Both snapshots are reloaded so the new price and balance are shown.
                if (trade != null) {
                    _keyTradeResult.update { "Bought ${trade.amount}x key @ ${String.format("%.4f", trade.price)} PROBE" }
                    refreshLeaderboard()
                    refreshMyKeys()
                } else {
                    _keyTradeResult.update { "Buy failed" }
                }
            } catch (e: Exception) {
                _keyTradeResult.update { "Error: ${e.message}" }
            }
        }
    }

    fun sellKeys(subjectAddr: String, amount: Int = 1) {
        val addr = walletAddress ?: return
        viewModelScope.launch {
            try {
                val credentials = walletRepository.getCredentials()
                val trade = KeyTradingService.sellKeys(addr, subjectAddr, amount, web3j, credentials, txSigner.takeIf { credentials != null })
                if (trade != null) {
                    _keyTradeResult.update { "Sold ${trade.amount}x key for ${String.format("%.4f", trade.price)} PROBE" }
                    refreshLeaderboard()
                    refreshMyKeys()
                } else {
                    // Every null trade from the service is shown with this text.
                    _keyTradeResult.update { "Sell failed (insufficient balance)" }
                }
            } catch (e: Exception) {
                _keyTradeResult.update { "Error: ${e.message}" }
            }
        }
    }

    fun clearKeyTradeResult() { _keyTradeResult.update { null } }

    /**
     * These read straight from the service, with no flow involved, so each call returns current
     * values.
     */
    fun getBuyPrice(subjectAddr: String, amount: Int = 1) = KeyTradingService.getBuyPrice(subjectAddr, amount)
    fun getSellPrice(subjectAddr: String, amount: Int = 1) = KeyTradingService.getSellPrice(subjectAddr, amount)
    fun getKeyBalance(subjectAddr: String) = KeyTradingService.getKeyBalance(subjectAddr, walletAddress ?: "")
    fun getPriceCurve(subjectAddr: String) = KeyTradingService.getPriceCurve(subjectAddr)

    private fun refreshLeaderboard() {
        _keyLeaderboard.update { KeyTradingService.getLeaderboard() }
    }

    private fun refreshMyKeys() {
        // With no address, holdings are requested for an empty string.
        _myKeys.update { KeyTradingService.getMyKeys(walletAddress ?: "") }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the RPC client only if startup got far enough to build it.
        web3j?.shutdown()
    }
}
