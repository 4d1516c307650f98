package org.callavia.phoneos.exchange.model

import com.google.gson.annotations.SerializedName

/**
 * 币种地址Bean
 */
data class CoinAddressBean(
    val id: Long = 0,
    val coinId: Int = 0,
    val coinName: String = "",
    @SerializedName("chainType", alternate = ["chain"])
    val chainType: String? = null,
    val address: String = "",
    @SerializedName("comment", alternate = ["remark", "label"])
    val comment: String? = null
)
