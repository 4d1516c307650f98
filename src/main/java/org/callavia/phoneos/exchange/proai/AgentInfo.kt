/*
 * Holds an agent's profile as parsed from JSON by Gson: token, level, XP, usage quota, trade and
 * invite counts, and reward balances. Most fields accept either a snake_case key or its camelCase
 * alternate. Fields declared with a default keep that value when the key is absent; the others
 * stay null.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

data class AgentInfo(
    @SerializedName(value = "agent_token", alternate = ["agentToken"])
    val agentToken: String? = null,
    val level: String = "alpha",
    @SerializedName(value = "level_label", alternate = ["levelLabel"])
    val levelLabel: String? = null,
    @SerializedName(value = "days_remaining", alternate = ["daysRemaining"])
    val daysRemaining: Int? = null,
    val xp: Int = 0,
    @SerializedName(value = "agent_level", alternate = ["agentLevel"])
    val agentLevel: Int = 1,
    @SerializedName(value = "memory_rounds", alternate = ["memoryRounds"])
    val memoryRounds: Int = 0,
    @SerializedName(value = "total_trades", alternate = ["totalTrades"])
    val totalTrades: Int = 0,
    @SerializedName(value = "invited_count", alternate = ["invitedCount"])
    val invitedCount: Int = 0,
    @SerializedName(value = "today_chats_used", alternate = ["todayChatsUsed"])
    val todayChatsUsed: Int = 0,
    @SerializedName(value = "daily_chat_limit", alternate = ["dailyChatLimit"])
    val dailyChatLimit: Int = 50,
    @SerializedName(value = "next_level", alternate = ["nextLevel"])
    val nextLevel: String? = null,
    @SerializedName(value = "probe_balance", alternate = ["probeBalance"])
    val probeBalance: Double = 0.0,
    @SerializedName(value = "probe_total_earned", alternate = ["probeTotalEarned"])
    val probeTotalEarned: Double = 0.0,
    @SerializedName(value = "pending_rewards", alternate = ["pendingRewards"])
    val pendingRewards: Double = 0.0,
    @SerializedName(value = "login_streak", alternate = ["loginStreak"])
    val loginStreak: Int = 0,
    @SerializedName(value = "total_conversations", alternate = ["totalConversations"])
    val totalConversations: Int = 0,
    @SerializedName(value = "invites_to_next", alternate = ["invitesToNext"])
    val invitesToNext: Int? = null,
)
