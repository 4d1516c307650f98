package org.callavia.phoneos.exchange.network

/**
 * 业务失败异常，携带后端错误码与原始 message。
 *
 * Args:
 *  - [code]: 业务错误码
 *  - [serverMessage]: 后端原 message 字段
 *  - [friendlyMessage]: 展示给用户的异常消息
 */
class ApiCodeException(
    val code: Int,
    val serverMessage: String?,
    friendlyMessage: String,
) : Exception(friendlyMessage)
