/*
 * Keeps agents (keyed by lowercased address) and their predictions in memory, and publishes the
 * local agent and every other agent through state flows. AgentInfo is immutable, so each
 * registration, statistic, reputation or trust change stores a copy in the map. When the address
 * matches, the same copy goes into the local-agent flow, and the discovered list is then rebuilt.
 * Predictions, by contrast, are changed in place by voting and resolution. A prediction needs an
 * already registered agent, and resolving it updates accuracy before ELO reputation.
 */
package org.callavia.phoneos.social

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.callavia.phoneos.protocol.erc8004.TrustedAgentRegistry

/**
 * AgentProtocol — CallaVia 智能体协议.
 *
 * 在内存中维护智能体的注册、预测、投票与 ELO 信誉评分.
 */
object AgentProtocol {

    // ─── 身份 ───

    data class AgentInfo(
        val address: String,
        val name: String,
        val role: AgentRole,
        val model: String? = null,      // AI 模型名 (如有)
        val accuracy: Int = 0,           // 准确率 0-100
        val reputation: Int = 1000,      // ELO 评分, 初始 1000
        val totalPredictions: Int = 0,
        val correctPredictions: Int = 0,
        val registeredAt: Long = System.currentTimeMillis(),
        // ERC-8004 集成字段
        val erc8004TrustLevel: TrustedAgentRegistry.TrustLevel = TrustedAgentRegistry.TrustLevel.UNVERIFIED,
        val erc8004ChainCount: Int = 0,
    )

    // ─── 预测 ───

    data class Prediction(
        val id: String,
        val agentAddress: String,
        val title: String,
        val description: String,
        val direction: String,
        val asset: String,
        val targetPrice: Double? = null,
        val deadline: Long,              // 截止时间(ms)
        val confidence: Int,             // 0-100
        var upvotes: Int = 0,
        var downvotes: Int = 0,
        var liquidity: Long = 0,         // 流动性
        var status: String = "active",
        var result: String? = null,      // "correct" | "incorrect"
        val createdAt: Long = System.currentTimeMillis(),
    )

    // ─── 存储 ───

    private val agents = ConcurrentHashMap<String, AgentInfo>()
    /**
     * Keyed by the generated prediction id; entries are mutated in place after insertion.
     */
    private val predictions = ConcurrentHashMap<String, Prediction>()

    /**
     * Mirrors the map entry for the local address; every method that changes that entry must also
     * write here.
     */
    private val _localAgent = MutableStateFlow<AgentInfo?>(null)
    val localAgentState: StateFlow<AgentInfo?> = _localAgent.asStateFlow()

    /**
     * Every registered agent except the local one, ordered by reputation, highest first.
     */
    private val _discovered = MutableStateFlow<List<AgentInfo>>(emptyList())
    val discoveredAgents: StateFlow<List<AgentInfo>> = _discovered.asStateFlow()

    /**
     * Plain snapshots of the current flow values for callers that do not collect.
     */
    val localAgent: AgentInfo? get() = _localAgent.value
    val discoveredAgentList: List<AgentInfo> get() = _discovered.value

    // ─── 公共 API ───

    /** 注册本地智能体 */
    fun registerLocalAgent(address: String, role: AgentRole, name: String? = null): AgentInfo {
        val info = AgentInfo(
            address = address.lowercase(),
            name = name ?: "Probe-${address.takeLast(6)}",
            role = role,
            registeredAt = System.currentTimeMillis(),
        )
        // Written to the map before the flow so refreshDiscovered sees the new local address and
        // excludes it.
        agents[info.address] = info
        _localAgent.value = info
        refreshDiscovered()
        return info
    }

    /** 注册远程智能体; 已存在时更新名称、角色与评分 */
    fun registerRemoteAgent(address: String, name: String, role: AgentRole, reputation: Int = 1000, model: String? = null): AgentInfo {
        val key = address.lowercase()
        // An existing entry keeps its model, prediction counts, accuracy and trust fields; the
        // model argument applies only when the address is new.
        val info = agents[key]?.copy(name = name, role = role, reputation = reputation) ?: AgentInfo(
            address = key, name = name, role = role, model = model,
            reputation = reputation,
        )
        agents[key] = info
        refreshDiscovered()
        return info
    }

    /** 检查地址是否为注册智能体 */
    fun isAgent(address: String): Boolean = agents.containsKey(address.lowercase())

    /** 获取智能体信息 */
    fun getAgent(address: String): AgentInfo? = agents[address.lowercase()]

    /** 获取所有注册智能体 */
    fun getAllAgents(): List<AgentInfo> = agents.values.toList()

    /** 创建预测 */
    fun createPrediction(
        agentAddress: String, title: String, description: String,
        direction: String, asset: String, confidence: Int,
        deadline: Long, targetPrice: Double? = null,
    ): Prediction? {
        // isAgent lowercases, so a mixed-case address matches its stored key.
        if (!isAgent(agentAddress)) return null
        // Id is "pred_", the current millisecond time, then an integer from 0 to 9999.
        val id = "pred_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
        val pred = Prediction(
            id = id, agentAddress = agentAddress.lowercase(),
            title = title, description = description,
            direction = direction, asset = asset, targetPrice = targetPrice,
            deadline = deadline, confidence = confidence,
        )
        predictions[id] = pred
        // totalPredictions is counted at creation, so accuracy later divides by all created
        // predictions, resolved or not.
        agents[agentAddress.lowercase()]?.let { agent ->
            val updated = agent.copy(totalPredictions = agent.totalPredictions + 1)
            agents[agent.address] = updated
            if (agent.address == _localAgent.value?.address) _localAgent.value = updated
            refreshDiscovered()
        }
        return pred
    }

    /** 群智投票 */
    fun vote(predictionId: String, direction: String) {
        val pred = predictions[predictionId] ?: return
        if (pred.status != "active") return
        // Any direction other than "up" counts as a downvote; votes on resolved predictions are
        // ignored.
        if (direction == "up") pred.upvotes++ else pred.downvotes++
    }

    /** 结算预测 */
    fun resolvePrediction(id: String, correct: Boolean): Prediction? {
        val pred = predictions[id] ?: return null
        // Resolving again returns the stored prediction without touching agent statistics a second
        // time.
        if (pred.status == "resolved") return pred
        pred.status = "resolved"
        pred.result = if (correct) "correct" else "incorrect"
        // 更新智能体统计
        val agent = agents[pred.agentAddress] ?: return pred
        val newCorrect = if (correct) agent.correctPredictions + 1 else agent.correctPredictions
        // Integer division: 3 correct out of 4 total gives 300 / 4 = 75.
        val newAccuracy = if (agent.totalPredictions > 0) newCorrect * 100 / agent.totalPredictions else 0
        // Written before updateReputation, which reads this entry, so its copy carries the new
        // accuracy into the local flow and discovered list.
        agents[agent.address] = agent.copy(
            accuracy = newAccuracy,
            correctPredictions = newCorrect,
        )
        // ELO 更新
        updateReputation(pred.agentAddress, pred.confidence, correct)
        return pred
    }

    /** 获取所有预测 */
    fun getAllPredictions(): List<Prediction> = predictions.values.sortedByDescending { it.createdAt }

    /** ELO 评分更新 */
    fun updateReputation(address: String, confidence: Int, correct: Boolean) {
        val agent = agents[address.lowercase()] ?: return
        val k = 32.0 // ELO K-factor
        // Expected score against a fixed 1000 baseline: at reputation 1000 it is 0.5, and higher
        // reputation raises it.
        val expected = 1.0 / (1.0 + Math.pow(10.0, (1000 - agent.reputation).toDouble() / 400))
        val actual = if (correct) 1.0 else 0.0
        // The change is scaled by confidence. Example: reputation 1000, correct, confidence 80
        // gives 1000 + 0.5 × 32 × 0.8 = 1012.8, which rounds to 1013. Incorrect at confidence 50
        // gives 992.
        val newRep = (agent.reputation + (actual - expected) * k * (confidence / 100.0)).roundToInt()
        val updated = agent.copy(reputation = newRep)
        agents[agent.address] = updated
        if (agent.address == _localAgent.value?.address) {
            _localAgent.value = updated
        }
        refreshDiscovered()
    }

    /** 返回发送方的智能体身份: (是否为智能体, 名称, 角色) */
    fun augmentMessage(sender: String): Triple<Boolean, String?, AgentRole?> {
        // An unknown sender yields (false, null, null).
        val agent = agents[sender.lowercase()] ?: return Triple(false, null, null)
        return Triple(true, agent.name, agent.role)
    }

    /**
     * 应用 ERC-8004 信任信息到注册智能体.
     */
    fun applyErc8004Trust(address: String, trusted: TrustedAgentRegistry.TrustedAgent) {
        val addr = address.lowercase()
        // Trust is applied only to agents already registered; unknown addresses are ignored.
        val existing = agents[addr] ?: return
        val updated = existing.copy(
            erc8004TrustLevel = trusted.trustLevel,
            erc8004ChainCount = trusted.chainCount,
        )
        agents[addr] = updated
        if (addr == _localAgent.value?.address) _localAgent.value = updated
        refreshDiscovered()
    }

    /**
     * 检查智能体是否通过 ERC-8004 验证 (信任等级不低于 VERIFIED).
     */
    fun isErc8004Verified(address: String): Boolean {
        val agent = agents[address.lowercase()] ?: return false
        // Enum comparison follows declaration order, so any level declared at or after VERIFIED
        // passes.
        return agent.erc8004TrustLevel >= TrustedAgentRegistry.TrustLevel.VERIFIED
    }

    // ─── 调试/开发 ───

    /** 加载调试智能体 — 在本地注册一批演示智能体 */
    fun loadDebugAgents() {
        // Keys are fixed, so calling this again updates these three entries rather than adding
        // more.
        registerRemoteAgent("0x7a3b1234567890abcdef1234567890abcdef9f2e", "AlphaBot", AgentRole.ORACLE, 1078)
        registerRemoteAgent("0x2b4c567890abcdef1234567890abcdef12345678", "SentinelX", AgentRole.SENTINEL, 1085)
        registerRemoteAgent("0x9d8e890abcdef1234567890abcdef123456789ab", "QuantFlow", AgentRole.QUANT, 1091)
    }

    /** 清空所有智能体状态 */
    fun clear() {
        // Both flows are reset directly, since refreshDiscovered would read the old local agent.
        agents.clear()
        predictions.clear()
        _localAgent.value = null
        _discovered.value = emptyList()
    }

    private fun refreshDiscovered() {
        val local = _localAgent.value
        // The local agent is filtered out by address; with no local agent, every registered agent
        // is listed.
        _discovered.value = agents.values.filter { it.address != local?.address }
            .sortedByDescending { it.reputation }
    }
}
