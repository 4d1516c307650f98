/*
 * Loads a list of agents from a remote HTTP endpoint, appends a fixed set of mall entries, and
 * publishes the result as an immutable state stream for the UI. Chain statistics are fetched
 * separately from a second endpoint. Both loads start together in init and may finish in either
 * order. Each writes its result through update with copy, so one load never overwrites the fields
 * set by the other. Category and search setters only record the user's choice in the same state.
 */
package org.callavia.phoneos.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Agent list ViewModel.
 * Remote agents plus virtual mall agents.
 */
class AgentListViewModel : ViewModel() {

    /**
     * Only this class writes the mutable flow; callers see the read-only view exposed just below.
     */
    private val _state = MutableStateFlow(AgentListState())
    val state: StateFlow<AgentListState> = _state

    /**
     * Each call launches its own coroutine, so the agent list and chain stats load concurrently
     * rather than one after the other.
     */
    init {
        loadAgents()
        loadChainStats()
    }

    /**
     * Public so the UI can call it again to refresh; it raises the loading flag and clears any
     * earlier error before fetching.
     */
    fun loadAgents() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val agents = mutableListOf<AgentItem>()

                // 1. Fetch agents from the remote API
                val probeJson = withContext(Dispatchers.IO) {
                    val url = URL("https://api-host.example/api/agents")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.setRequestProperty("User-Agent", "ProbePhone/4.12.0")
                    // The whole body is read on the IO dispatcher, and disconnect runs in finally
                    // even if reading fails. HttpURLConnection throws from inputStream on an HTTP
                    // error status, which ends up in the catch block.
                    try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                }
                // A body that is not a JSON object throws here and is reported through error.
                val probeData = org.json.JSONObject(probeJson)
                val probeArr = probeData.optJSONArray("agents")
                // If the agents array is absent, no remote agents are added, but the mall entries
                // below still are.
                if (probeArr != null) {
                    for (i in 0 until probeArr.length()) {
                        val a = probeArr.getJSONObject(i)
                        agents.add(
                            AgentItem(
                                username = a.optString("username", a.optString("name", "agent_$i")),
                                name = a.optString("name"),
                                nameZh = a.optString("nameZh", a.optString("name")),
                                category = a.optString("category", "general"),
                                icon = a.optString("icon", "🤖"),
                                pobScore = a.optInt("pobScore", 0),
                                status = a.optString("status", "alive"),
                                platform = "probe",
                                generation = a.optInt("generation", 0),
                                autonomyRate = a.optInt("autonomyRate", 0),
                                skills = (a.optJSONArray("skills")?.let { arr ->
                                    (0 until minOf(arr.length(), 8)).map { idx ->
                                        val sk = arr.opt(idx)
                                        // Skill entries may be objects or plain values; objects
                                        // contribute their name field and anything else its string
                                        // form. Only the first eight are kept.
                                        if (sk is org.json.JSONObject) sk.optString("name") else sk.toString()
                                    }
                                } ?: emptyList()),
                                contractAddress = a.optString("contractAddress", ""),
                                description = a.optString("description", ""),
                                descriptionZh = a.optString("descriptionZh", a.optString("description", "")),
                                heartbeatBpm = a.optInt("heartbeatBpm", 0),
                                transactions = a.optInt("transactions", 0),
                                users = a.optInt("users", 0),
                                childCount = a.optInt("childCount", 0),
                                lastAction = a.optString("lastAction", ""),
                                lastActionTime = a.optInt("lastActionTime", 0),
                                birthBlock = a.optInt("birthBlock", 0),
                            )
                        )
                    }
                }

                // 2. Add virtual mall agents
                val mallCategories = listOf(
                    Triple("shopping", "🛒 购物助手", 35),
                    Triple("logistics", "🚚 物流跟踪", 18),
                    Triple("customer_service", "💬 客服", 22),
                    Triple("recommendation", "⭐ 智能推荐", 15),
                    Triple("payment", "💳 支付", 10),
                )
                // Each triple gives a category key, a display name and a count. The icon is the
                // first two UTF-16 chars of the name, which for a surrogate-pair emoji such as the
                // cart is the emoji itself.
                for ((cat, name, pob) in mallCategories) {
                    agents.add(
                        AgentItem(
                            username = "mall_${cat}",
                            name = name,
                            nameZh = name,
                            category = "mall",
                            icon = name.take(2),
                            pobScore = pob,
                            status = "active",
                            platform = "mall",
                            grade = "B",
                            description = "万物小店 $name 智能体集群",
                            descriptionZh = "万物小店 $name 智能体集群",
                        )
                    )
                }

                // The total counts remote agents but adds the summed mall counts (35+18+22+15+10 =
                // 100) rather than the five mall entries. For example, 12 remote agents give a
                // total of 112.
                _state.update {
                    it.copy(
                        isLoading = false,
                        agents = agents,
                        total = agents.count { a -> a.platform == "probe" } +
                                mallCategories.sumOf { triple -> triple.third },
                    )
                }
            } catch (e: Exception) {
                // Only the loading and error fields change, so a list from an earlier successful
                // load stays visible. The message can be null for exceptions without one.
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /**
     * Called only from init; any failure is swallowed, leaving chainStats at its previous or
     * default value.
     */
    private fun loadChainStats() {
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    val url = URL("https://api-host.example/api/chain/stats")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("User-Agent", "ProbePhone/4.12.0")
                    try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                }
                val stats = org.json.JSONObject(json)
                _state.update {
                    it.copy(chainStats = ChainStats(
                        blockHeight = stats.optLong("blockHeight", 0),
                        activeAgents = stats.optInt("activeAgents", 0),
                        totalForged = stats.optLong("totalForged", 0),
                    ))
                }
            } catch (_: Exception) { /* failures are ignored */ }
        }
    }

    /**
     * Only stores the choice; nothing in this class filters the agents by it.
     */
    fun setCategory(c: String) {
        _state.update { it.copy(selectedCategory = c) }
    }

    /**
     * Like setCategory, this only records the query in state.
     */
    fun setSearch(q: String) {
        _state.update { it.copy(searchQuery = q) }
    }
}
