/*
 * Backs the agent screen with one immutable UiState exposed as a StateFlow, and every action
 * replaces it through copy inside update. On creation it reads reward data through the blockchain
 * repository and downloads the agent list over HTTP. The raw list is kept in allAgents, and
 * filterAgents rebuilds the visible UiState.agents whenever the list, the search text or the
 * category changes. Reward claims post to an HTTP endpoint, while faucet claims hand wallet
 * credentials to the blockchain repository. The isLoading flag is shared by the reward check and
 * both claims, so with overlapping calls the first to finish clears it; results and errors stay in
 * state until a dismiss method clears them.
 */
package org.callavia.phoneos.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.blockchain.domain.model.PoBScore
import org.callavia.phoneos.blockchain.domain.model.TransactionStatus
import org.callavia.phoneos.wallet.data.WalletRepository

/**
 * ViewModel for the Agent screen.
 * Manages agent data, reward claims and faucet interaction.
 */
class AgentViewModel @Inject constructor(
    private val web3Repository: Web3Repository,
    private val walletRepository: WalletRepository,
    private val baseHttpClient: OkHttpClient
) : ViewModel() {

    companion object {
        private const val AGENTS_API_URL = "https://agents.example/zuul/aiChat/agents/all"

        /** Agent categories; the first entry ("全部") matches every agent */
        val CATEGORIES = listOf(
            "全部", "DeFi", "DePIN", "手机数码", "服装鞋包",
            "AI", "GameFi", "NFT", "Social", "Tools",
            "美妆个护", "食品饮料", "家居生活",  "运动户外"
        )
    }

    /**
     * Single snapshot read by the screen; pobScore starts as all zeros, so claimRewards sends
     * epoch 0 until checkRewards has stored a real score.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val pendingRewards: BigDecimal = BigDecimal.ZERO,
        val pobScore: PoBScore = PoBScore(0.0, 0.0, 0.0, 0.0, 0.0, BigInteger.ZERO, 0, 0),
        val claimResult: ClaimResult? = null,
        val faucetResult: FaucetResult? = null,
        val errorMessage: String? = null,
        val serviceUnavailable: Boolean = false,
        // Agent marketplace data
        val agents: List<AgentInfo> = emptyList(),
        val isLoadingAgents: Boolean = false,
        val agentsError: String? = null,
        val searchQuery: String = "",
        val selectedCategory: String = "全部"
    )

    /**
     * A null claimResult means nothing to show; claimRewards resets it to null at start and
     * dismissClaimResult clears it afterwards.
     */
    sealed class ClaimResult {
        data class Success(val txHash: String, val amount: BigDecimal) : ClaimResult()
        data class Error(val message: String) : ClaimResult()
    }

    sealed class FaucetResult {
        data class Success(val txHash: String) : FaucetResult()
        data class Error(val message: String) : FaucetResult()
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Unfiltered list from the last successful fetch; a failed fetch leaves it as it was, and
     * getHotAgents reads it directly, so hot agents ignore the search text and category.
     */
    private var allAgents: List<AgentInfo> = emptyList()

    /**
     * Both calls only launch coroutines, so the reward check and the agent download run
     * concurrently and neither waits on the other.
     */
    init {
        checkRewards()
        fetchAgents()
    }

    fun updateSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        // filterAgents reads _uiState.value, so the new query must be stored before it runs.
        filterAgents()
    }

    fun updateCategory(category: String) {
        _uiState.update { it.copy(selectedCategory = category) }
        filterAgents()
    }

    /**
     * Keeps an agent when both tests pass. For example, query "swap" with category "DeFi" keeps an
     * agent named "SwapBot" whose category is "defi", because both comparisons ignore case.
     */
    private fun filterAgents() {
        val state = _uiState.value
        val filtered = allAgents.filter { agent ->
            val matchSearch = state.searchQuery.isBlank() ||
                agent.name.contains(state.searchQuery, ignoreCase = true) ||
                agent.nameZh.contains(state.searchQuery, ignoreCase = true) ||
                agent.description.contains(state.searchQuery, ignoreCase = true)
            // Only the exact first CATEGORIES entry disables the category test; any other value
            // must equal the agent's category apart from case.
            val matchCategory = state.selectedCategory == "全部" ||
                agent.category.equals(state.selectedCategory, ignoreCase = true)
            matchSearch && matchCategory
        }
        _uiState.update { it.copy(agents = filtered) }
    }

    /** Get hot agents (top 5 by pobScore) */
    fun getHotAgents(): List<AgentInfo> {
        // sortedByDescending is stable, so agents with equal scores keep their fetched order; with
        // fewer than five agents all of them are returned.
        return allAgents.sortedByDescending { it.pobScore }.take(5)
    }

    fun fetchAgents() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingAgents = true, agentsError = null) }

            try {
                val agents = withContext(Dispatchers.IO) {
                    // newBuilder shares the base client's configuration but applies its own
                    // timeouts without changing baseHttpClient.
                    val client = baseHttpClient.newBuilder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()

                    val request = Request.Builder()
                        .url(AGENTS_API_URL)
                        .get()
                        .build()

                    val response = client.newCall(request).execute()
                    // A non-2xx reply becomes an IOException such as "HTTP 503", which the catch
                    // below turns into agentsError.
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("HTTP ${response.code}")
                    }
                    // A missing body is treated as an empty array, giving an empty list with no
                    // error.
                    val body = response.body?.string() ?: "[]"
                    parseAgents(body)
                }

                // allAgents must be set before filterAgents, which reads it.
                allAgents = agents
                filterAgents()
                _uiState.update { it.copy(isLoadingAgents = false) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingAgents = false,
                        agentsError = "Failed to load agents: ${e.message?.take(80) ?: "Unknown error"}"
                    )
                }
            }
        }
    }

    private fun parseAgents(body: String): List<AgentInfo> {
        val agents = mutableListOf<AgentInfo>()
        // Accepts an object holding a "data" or "agents" array, or a bare array. An object with
        // neither key makes JSONArray(body) throw, the second parse fails as well, and an empty
        // list is returned.
        val jsonArray = try {
            val obj = JSONObject(body)
            obj.optJSONArray("data") ?: obj.optJSONArray("agents") ?: JSONArray(body)
        } catch (_: Exception) {
            try {
                JSONArray(body)
            } catch (_: Exception) {
                return agents
            }
        }

        // A malformed entry ends parsing; agents read so far are kept
        try {
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws on an entry that is not an object, which stops the loop.
                val js = jsonArray.getJSONObject(i)
                agents.add(
                    AgentInfo(
                        id = js.optString("id", js.optString("_id", i.toString())),
                        name = js.optString("name", "Agent $i"),
                        nameZh = js.optString("nameZh", js.optString("name_zh", js.optString("name", ""))),
                        emoji = js.optString("emoji", js.optString("icon", "")),
                        category = js.optString("category", js.optString("type", "Other")),
                        description = js.optString("description", ""),
                        descriptionZh = js.optString("descriptionZh", js.optString("description_zh", "")),
                        pobScore = js.optDouble("pobScore", js.optDouble("pob_score", 0.0)),
                        generation = js.optInt("generation", 1),
                        autonomy = js.optInt("autonomy", js.optInt("autonomy_pct", 0)),
                        tier = js.optString("tier", ""),
                        price = js.optString("price", ""),
                        status = js.optString("status", "active"),
                        type = js.optString("agentType", js.optString("agent_type", "probe"))
                    )
                )
            }
        } catch (_: Exception) {
        }
        return agents
    }

    fun checkRewards() {
        viewModelScope.launch {
            // Without a wallet address the coroutine ends before isLoading is set, so the state is
            // untouched.
            val address = walletRepository.getWalletAddress() ?: return@launch

            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    serviceUnavailable = false
                )
            }

            try {
                // A failed connect throws so that the outer catch marks the service as
                // unavailable.
                if (!web3Repository.isConnected()) {
                    if (!web3Repository.connect()) {
                        throw IOException("Network connection failed")
                    }
                }

                // Each value has its own fallback, so one failing read does not discard the other:
                // pending rewards fall back to zero.
                val pending = try {
                    web3Repository.getPendingRewards(address)
                } catch (_: Exception) {
                    BigDecimal.ZERO
                }

                val pobScore = try {
                    web3Repository.getPoBScore(address)
                } catch (_: Exception) {
                    // On failure the previously stored score is kept instead of being reset.
                    _uiState.value.pobScore
                }

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        pendingRewards = pending,
                        pobScore = pobScore
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Reward service upgrading, please retry later",
                        serviceUnavailable = true
                    )
                }
            }
        }
    }

    fun claimRewards() {
        viewModelScope.launch {
            // Clears any earlier result so that the screen does not show a stale one.
            _uiState.update { it.copy(isLoading = true, claimResult = null) }

            val address = walletRepository.getWalletAddress()
            // An empty address is treated the same as a missing wallet.
            if (address.isNullOrEmpty()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        claimResult = ClaimResult.Error("Please create or import a wallet first")
                    )
                }
                return@launch
            }

            try {
                val result = withContext(Dispatchers.IO) {
                    val client = baseHttpClient.newBuilder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                    val json = JSONObject().apply {
                        put("address", address)
                        // Integer division by 500; a lastUpdatedBlock of 12,345 gives epoch 24.
                        put("epoch", _uiState.value.pobScore.lastUpdatedBlock.toLong() / 500)
                    }

                    val requestBody = json.toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaType())

                    val request = Request.Builder()
                        .url("https://rpc.example/epoch/claim")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    val bodyStr = response.body?.string() ?: ""
                    val jsonOpt = runCatching { JSONObject(bodyStr) }.getOrNull()
                    // Returns the HTTP status together with the parsed body; a body that is not a
                    // JSON object yields null.
                    response.isSuccessful to jsonOpt
                }
                val isSuccess = result.first
                val responseJson = result.second

                // Success requires both a 2xx reply and "success": true in the body.
                if (isSuccess && responseJson?.optBoolean("success") == true) {
                    val amountStr = responseJson.optString("amount", "0.5")
                    // A non-numeric amount makes BigDecimal throw, which the outer catch reports
                    // with the "Network error" prefix.
                    val amount = BigDecimal(amountStr)
                    val txHash = responseJson.optString("txHash", "")

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            claimResult = ClaimResult.Success(txHash, amount),
                            pendingRewards = BigDecimal.ZERO
                        )
                    }
                } else {
                    // The fallback text is used only when the body was not a JSON object; a parsed
                    // object without an "error" key gives an empty message.
                    val errorMsg = responseJson?.optString("error") ?: "Claim failed, please retry later"
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            claimResult = ClaimResult.Error(errorMsg)
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        claimResult = ClaimResult.Error(
                            "Network error: ${e.message?.take(60) ?: "Please check network"}"
                        )
                    )
                }
            }
        }
    }

    fun claimFaucet() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, faucetResult = null) }

            try {
                val credentials = walletRepository.getCredentials()
                if (credentials == null) {
                    _uiState.update {
                        it.copy(isLoading = false, faucetResult = FaucetResult.Error("Please create a wallet first"))
                    }
                    return@launch
                }

                if (!web3Repository.isConnected()) {
                    // Here a failed connect stops the claim early.
                    val connected = web3Repository.connect()
                    if (!connected) {
                        _uiState.update {
                            it.copy(isLoading = false, faucetResult = FaucetResult.Error("Network connection failed"))
                        }
                        return@launch
                    }
                }

                // Runs on the coroutine's current dispatcher; any exception it throws goes to the
                // catch below.
                val result = web3Repository.callFaucet(credentials)

                // A FAILED status or an empty hash both count as a failure.
                if (result.status == TransactionStatus.FAILED
                    || result.hash.isEmpty()
                ) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            faucetResult = FaucetResult.Error("Faucet claim failed, please retry later")
                        )
                    }
                    return@launch
                }

                _uiState.update {
                    it.copy(isLoading = false, faucetResult = FaucetResult.Success(result.hash))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        faucetResult = FaucetResult.Error("Faucet unavailable: ${e.message?.take(60) ?: "Unknown error"}")
                    )
                }
            }
        }
    }

    fun dismissClaimResult() {
        _uiState.update { it.copy(claimResult = null) }
    }

    fun dismissFaucetResult() {
        _uiState.update { it.copy(faucetResult = null) }
    }

    /**
     * Leaves serviceUnavailable as it was; only a later successful checkRewards resets it.
     */
    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
