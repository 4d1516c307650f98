package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Quant strategy entity. A plain data class with nullable fields.
 * Missing fields fall back to their defaults.
 */
data class QuantStrategyBean(
    @SerializedName("strategyId") val strategyId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("nameZh") val nameZh: String? = null,
    @SerializedName("createdAt") val createdAt: Long = 0L,
    @SerializedName("symbol") val symbol: String? = null,
    @SerializedName("investmentAmount") val investmentAmount: Double = 0.0,
    @SerializedName("status") val status: String = "active",
    @SerializedName("winRate") val winRate: Double = 0.0,
    @SerializedName("winCount") val winCount: Int = 0,
    @SerializedName("loseCount") val loseCount: Int = 0,
    @SerializedName("maxDrawdown") val maxDrawdown: Double = 0.0,
    @SerializedName("startedAt") val startedAt: Long = 0L,
    @SerializedName("stoppedAt") val stoppedAt: Long = 0L,
    @SerializedName("dailyPnl") val dailyPnl: Double = 0.0,
    @SerializedName("dailyPnlRate") val dailyPnlRate: Double = 0.0,
    @SerializedName("totalPnl") val totalPnl: Double = 0.0,
    @SerializedName("totalPnlRate") val totalPnlRate: Double = 0.0,
    @SerializedName("snapshotAt") val snapshotAt: Long = 0L,
    @SerializedName("positionBase") val positionBase: Double = 0.0,
    @SerializedName("baseCoin") val baseCoin: String? = null,
    @SerializedName("positionQuote") val positionQuote: Double = 0.0,
    @SerializedName("positionValue") val positionValue: Double = 0.0,
    @SerializedName("errorReason") val errorReason: String? = null,
    @SerializedName("insufficientFunds") val insufficientFunds: Boolean = false,
) : Serializable {

    /** Best human label for the strategy. */
    fun displayName(): String = name?.takeIf { it.isNotEmpty() } ?: nameZh.orEmpty()

    /** Start timestamp to show — startedAt when present, else createdAt. */
    fun startMillis(): Long = if (startedAt > 0) startedAt else createdAt

    // Matching ignores case. A status outside these four leaves every flag false. A missing status
    // reads as active through the default, not as none of them.
    val isActive get() = status.equals("active", ignoreCase = true)
    val isPaused get() = status.equals("paused", ignoreCase = true)
    val isStopped get() = status.equals("stopped", ignoreCase = true)
    val isError get() = status.equals("error", ignoreCase = true)

    /**
     * The quote coin derived from the symbol (e.g. "BTC/USDT" → "USDT").
     * Falls back to SHKD when the symbol has no usable quote part.
     */
    fun quoteCoin(): String = symbol?.let {
        // Only the text after the first slash is kept and trimmed, so "BTC/ USDT " gives "USDT"
        // and "A/B/C" gives "B/C". A null symbol, one with no slash, or a blank quote such as
        // "BTC/" all fall back to SHKD.
        if (it.contains("/")) it.substringAfter('/').trim().takeIf { v -> v.isNotEmpty() } else null
    } ?: "SHKD"
}
