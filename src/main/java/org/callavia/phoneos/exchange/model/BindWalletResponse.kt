package org.callavia.phoneos.exchange.model

/**
 * 钱包绑定响应对象
 */
data class BindWalletResponse(
    val code: Int = 0,
    val message: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userId: Long? = null,
    val mobileMasked: String? = null,
    val emailMasked: String? = null
) {
    /**
     * 判断是否成功（code == 1）
     */
    fun isSuccess() = code == 1
}
