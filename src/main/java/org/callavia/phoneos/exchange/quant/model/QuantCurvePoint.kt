package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** 收益曲线点 */
data class QuantCurvePoint(
    @SerializedName("ts") val ts: Long = 0L,
    @SerializedName("value") val value: Double = 0.0,
) : Serializable
