package org.callavia.phoneos.exchange.model

/**
 * 发送验证码响应
 */
data class SendVerifyCodeResponse(
    val code: Int = 0,
    val message: String? = null
)
