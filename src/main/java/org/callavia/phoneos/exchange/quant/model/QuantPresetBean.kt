package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 量化交易模拟 — 策略预设。
 *
 * 预设以 [type] 字段区分 (micro_grid / conservative / balanced /
 * tco_accumulator / aggressive / dual_momentum)，由 [complexityRank] 派生
 * 出排序权重。
 */
data class QuantPresetBean(
    @SerializedName("type") val type: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("annual_target") val annualizedReturn: String? = null,
    @SerializedName("max_drawdown") val maxDrawdown: String? = null,
    @SerializedName("trade_frequency") val tradeFrequency: String? = null,
    @SerializedName("risk_level") val riskLevel: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("min_investment") val minInvestment: Double = 0.0,
    @SerializedName("match_score") val matchScore: Double = 0.0,
    @SerializedName("match_reason") val matchReason: String? = null,
    @SerializedName("recommended") val recommended: Boolean = false,
) : Serializable {

    /** 预设的复杂度排序权重 — 未知类型排在已知类型之后，再按风险等级排序 */
    fun complexityRank(): Int = when (type) {
        "micro_grid" -> 0
        "conservative" -> 1
        "balanced" -> 2
        "tco_accumulator" -> 3
        "aggressive" -> 4
        "dual_momentum" -> 5
        else -> 100 + riskRank()
    }

    /** 风险等级排序权重 — 未知等级为 9 */
    fun riskRank(): Int = when (riskLevel) {
        "very_low" -> 0
        "low" -> 1
        "medium" -> 2
        "medium_high" -> 3
        "high" -> 4
        else -> 9
    }
}
