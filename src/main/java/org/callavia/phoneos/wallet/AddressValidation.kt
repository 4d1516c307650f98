package org.callavia.phoneos.wallet

/** 地址校验结果。 */
data class AddressValidation(
    val ok: Boolean,
    val chain: String,
    val checksum: String? = null,
    val reason: String? = null
)
