package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 快照条目:时间戳与总盈亏。
 * { "ts": ..., "totalPnl": ... }
 */
data class QuantSnapshotBean(
    @SerializedName("ts")
    val ts: Long = 0L,

    @SerializedName("totalPnl")
    val totalPnl: Double = 0.0
) : Serializable
