/*
 * Fetches one agent's JSON over HTTP, maps it into an AgentItem and publishes each step through a
 * single StateFlow of AgentDetailState. loadAgent does the network read on the IO dispatcher and
 * parses back on viewModelScope's context. selectTab changes only the tab index.
 */
package org.callavia.phoneos.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AgentDetailViewModel : ViewModel() {

    private val _state = MutableStateFlow(AgentDetailState())
    val state: StateFlow<AgentDetailState> = _state

    fun loadAgent(agentId: String) {
        viewModelScope.launch {
            // Raising loading and clearing error before each fetch keeps a retry from showing a
            // stale message; any previous agent stays until replaced.
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val jsonStr = withContext(Dispatchers.IO) {
                    val url = URL("https://agents.example/api/agents/$agentId")
                    val conn = url.openConnection() as HttpURLConnection
                    // Both values are milliseconds; a timeout throws and ends in the catch below.
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.setRequestProperty("User-Agent", "ProbePhone/4.12.0")
                    // For error HTTP statuses, inputStream throws into the catch. disconnect runs
                    // whether or not reading succeeds.
                    try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                }
                // A body that isn't a JSON object throws here and becomes an error state.
                val obj = JSONObject(jsonStr)
                // Missing fields fall back: username to the requested id, nameZh to name,
                // descriptionZh to description. platform is always "probe".
                val agent = AgentItem(
                    username = obj.optString("username", agentId),
                    name = obj.optString("name"),
                    nameZh = obj.optString("nameZh", obj.optString("name")),
                    category = obj.optString("category", "general"),
                    icon = obj.optString("icon", "🤖"),
                    pobScore = obj.optInt("pobScore", 0),
                    status = obj.optString("status", "alive"),
                    platform = "probe",
                    generation = obj.optInt("generation", 0),
                    autonomyRate = obj.optInt("autonomyRate", 0),
                    contractAddress = obj.optString("contractAddress", ""),
                    description = obj.optString("description", ""),
                    descriptionZh = obj.optString("descriptionZh", obj.optString("description", "")),
                    heartbeatBpm = obj.optInt("heartbeatBpm", 0),
                    transactions = obj.optInt("transactions", 0),
                    users = obj.optInt("users", 0),
                    childCount = obj.optInt("childCount", 0),
                    lastAction = obj.optString("lastAction", ""),
                    lastActionTime = obj.optInt("lastActionTime", 0),
                    birthBlock = obj.optInt("birthBlock", 0),
                    // At most the first 10 skills; entries are either objects with a name or plain values
                    skills = obj.optJSONArray("skills")?.let { arr ->
                        (0 until minOf(arr.length(), 10)).map { i ->
                            val item = arr.opt(i)
                            // For [{"name":"search"}, "translate"] this yields ["search",
                            // "translate"].
                            if (item is JSONObject) item.optString("name") else item.toString()
                        }
                    } ?: emptyList()
                )
                _state.update { it.copy(isLoading = false, agent = agent) }
            } catch (e: Exception) {
                // Any exception ends loading with its message, which may be null.
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /**
     * The index is stored unchecked.
     */
    fun selectTab(tab: Int) {
        _state.update { it.copy(selectedTab = tab) }
    }
}
