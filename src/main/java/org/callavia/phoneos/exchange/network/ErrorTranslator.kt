/*
 * Turns exchange gateway business codes into fixed user texts, falling back to the server message.
 */
package org.callavia.phoneos.exchange.network

/**
 * Short user text for a business error code of the exchange gateway.
 */
object ErrorTranslator {
    /**
     * A code without its own text returns the server message if it is non-blank; otherwise, e.g.
     * 12345 with a null message, it returns "code=12345".
     */
    fun translate(code: Int, message: String?): String = when (code) {
        9998, 9999 -> "登录已失效, 请重新登录"
        10004 -> "资金密码错误"
        10513 -> "资金密码已锁定, 请重置资金密码"
        10521 -> "尚未设置资金密码"
        10516 -> "单笔提取有上限，请减小金额分次提取"
        10517 -> "今日提取笔数已达上限，请明日再试"
        8010 -> "验证码错误，请重新获取验证码后再试"
        8016 -> "未找到该账户，请检查手机号 / 邮箱"
        8023 -> "账户状态异常，请联系客服"
        8055 -> "该账户已绑其他钱包地址，请走自助解绑流程"
        40301 -> "请先完成实名认证"
        else -> message?.takeIf { it.isNotBlank() } ?: "code=$code"
    }
}
