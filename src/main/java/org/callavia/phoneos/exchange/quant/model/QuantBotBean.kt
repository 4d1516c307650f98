/*
 * Holds one quant bot as Gson maps it from JSON, adding read-only getters that turn stored
 * fractions and amounts into display values. Percent getters multiply 0~1 fields by 100, and rate
 * getters divide by investmentAmount, falling back to 0.0 when that amount is not positive.
 * Strategy settings stay a raw JSON string in params. Each access to gridCount, gridSpacingPct or
 * annualTargetPct goes through paramD and paramsObj, so the string is parsed again on every read.
 * Any missing, null or unreadable value reads as 0.0.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 量化机器人：
 * id / strategyType / params(JSON) / snapshotAt / status / totalPnl / dailyPnl /
 * winRate / maxDrawdown / sharpeRatio / tradeCount / symbol / createdAt。
 */
data class QuantBotBean(
    @SerializedName("id") val id: String? = null,
    @SerializedName("userId") val userId: Int = 0,
    /** 交易对，如 "SHKD/USDT" */
    @SerializedName("symbol") val symbol: String? = null,
    /** 策略类型，见 [displayName] */
    @SerializedName("strategyType") val strategyType: String? = null,
    @SerializedName("status") val status: String = "active",
    /** 投资总额 */
    @SerializedName("investmentAmount") val investmentAmount: Double = 0.0,
    /** 总盈亏 */
    @SerializedName("totalPnl") val totalPnl: Double = 0.0,
    /** 日盈亏 */
    @SerializedName("dailyPnl") val dailyPnl: Double = 0.0,
    /** 胜率 0~1（UI 显示时 *100） */
    @SerializedName("winRate") val winRate: Double = 0.0,
    /** 最大回撤 0~1 */
    @SerializedName("maxDrawdown") val maxDrawdown: Double = 0.0,
    @SerializedName("sharpeRatio") val sharpeRatio: Double = 0.0,
    @SerializedName("tradeCount") val tradeCount: Int = 0,
    /** 持仓价值 */
    @SerializedName("positionValue") val positionValue: Double = 0.0,
    /** 最近一次快照时间 */
    @SerializedName("snapshotAt") val snapshotAt: Long = 0L,
    @SerializedName("createdAt") val createdAt: Long = 0L,
    @SerializedName("startedAt") val startedAt: Long = 0L,
    @SerializedName("stoppedAt") val stoppedAt: Long = 0L,
    @SerializedName("stoppedReason") val stoppedReason: String? = null,
    /** JSON 字符串，解析见 [paramsObj] */
    @SerializedName("params") val params: String? = null,
) : Serializable {

    /** 策略 ID，即 id */
    val strategyId: String? get() = id

    /** 胜率百分比（0~100 显示用） */
    val winRatePct: Double get() = winRate * 100.0
    /**
     * For example, a maxDrawdown of 0.12 gives 12.0.
     */
    val maxDrawdownPct: Double get() = maxDrawdown * 100.0

    /** 总收益率（totalPnl / investmentAmount） */
    val totalPnlRate: Double get() =
        if (investmentAmount > 0) totalPnl / investmentAmount * 100.0 else 0.0

    /** 资金占用率（positionValue / investmentAmount） */
    val capitalUsagePct: Double get() =
        if (investmentAmount > 0) positionValue / investmentAmount * 100.0 else 0.0

    /** 持仓价值是否合理（0 < positionValue ≤ investmentAmount × 5） */
    fun hasSanePositionValue(): Boolean =
        positionValue > 0 && investmentAmount > 0 && positionValue <= investmentAmount * 5

    /**
     * Matching ignores case. A status outside these four values makes all four checks return
     * false.
     */
    fun isActive(): Boolean = status.equals("active", true)
    fun isPaused(): Boolean = status.equals("paused", true)
    fun isStopped(): Boolean = status.equals("stopped", true)
    fun isError(): Boolean = status.equals("error", true)

    /** 从 symbol "SHKD/USDT" 拆出计价币（后者），默认 SHKD */
    fun quoteCoin(): String = if (symbol != null && symbol.contains("/"))
        /**
         * The split happens at the first slash: "SHKD/USDT" gives "USDT", and "A/B/C" gives "B/C".
         * A null symbol, or one with no slash, gives "SHKD".
         */
        symbol.substringAfter('/') else "SHKD"

    /** 拆出标的币（前者） */
    fun baseCoin(): String = if (symbol != null && symbol.contains("/"))
        /**
         * A null symbol, or one with no slash, gives an empty string rather than a default coin.
         */
        symbol.substringBefore('/') else ""

    /** strategyType 译成中文 */
    fun displayName(): String = when (strategyType) {
        "micro_grid" -> "微网格"
        "conservative" -> "保守网格"
        "balanced" -> "均衡网格"
        "aggressive" -> "激进网格"
        "tco_accumulator" -> "定投累积"
        "dual_momentum" -> "双动量"
        else -> strategyType ?: ""
    }

    /**
     * 把 params String 解析成 JsonObject。失败返回 null，调用方兜底取默认。
     */
    private fun paramsObj(): JsonObject? {
        // Any parse exception is caught and becomes null, so callers never see malformed JSON as
        // an error.
        return try {
            if (params.isNullOrEmpty()) null
            else {
                val el = JsonParser().parse(params)
                // Valid JSON that is not an object, such as an array or a bare number, also yields
                // null.
                if (el.isJsonObject) el.asJsonObject else null
            }
        } catch (e: Exception) { null }
    }

    /**
     * Every call parses params again through paramsObj. The result is 0.0 when there is no object,
     * when the key is absent or JSON null, or when the value cannot be read as a double.
     */
    private fun paramD(key: String): Double {
        return try {
            val o = paramsObj() ?: return 0.0
            val v = if (o.has(key) && !o.get(key).isJsonNull) o.get(key) else return 0.0
            v?.asDouble ?: 0.0
        } catch (e: Exception) { 0.0 }
    }

    /** 网格数量（grid_count 或 grid_levels） */
    val gridCount: Int get() = paramD("grid_count").toInt().let { if (it > 0) it else paramD("grid_levels").toInt() }

    /** 网格间距百分比（grid_spacing 是 0~1，显示 ×100） */
    val gridSpacingPct: Double get() = paramD("grid_spacing") * 100.0

    /** 定投目标年化率（annual_target 可能 0~1 或 0~100，统一显示成 0~100） */
    val annualTargetPct: Double get() {
        // The value is treated as a fraction up to and including 1.0, so 0.08 gives 8.0 and 12
        // stays 12. A stored 1.0 therefore shows as 100.
        val v = paramD("annual_target")
        return if (v <= 1.0) v * 100.0 else v
    }
}
