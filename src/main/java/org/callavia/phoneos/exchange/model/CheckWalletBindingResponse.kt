package org.callavia.phoneos.exchange.model

/**
 * 钱包绑定验证响应对象
 */
data class CheckWalletBindingResponse(
    val code: Int = 0,
    val message: String? = null,
    val bound: Boolean = false,
    val userId: Long? = null,
    val name: String? = null
)
