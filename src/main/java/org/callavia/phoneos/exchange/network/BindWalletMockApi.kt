/*
 * Fakes the send-code and bind-wallet calls with fixed delays and canned responses, and MOCK is
 * true only in DEBUG builds.
 */
package org.callavia.phoneos.exchange.network

import kotlinx.coroutines.delay

import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.exchange.model.BindWalletResponse
import org.callavia.phoneos.exchange.model.SendVerifyCodeResponse

/**
 * 绑定流程 mock 层。
 *
 * MOCK 仅在 DEBUG 构建为 true。
 *
 * Mock 行为设计：
 * - 任意验证码均通过（除 "000000" 模拟错误码 8010）
 * - 特定账号内容模拟各种错误场景，便于 UI 测试分支：
 *   - 包含 "bound"  → 8055 已绑其他钱包
 *   - 末尾 "0000"   → 8016 未找到该账户
 *   - 包含 "frozen" → 8023 账户状态异常
 *   - 其他          → 模拟成功
 */
object BindWalletMockApi {

    val MOCK: Boolean = BuildConfig.DEBUG

    suspend fun sendVerifyCode(
        account: String,
        accountType: String,
        @Suppress("UNUSED_PARAMETER") countryCode: String?,
    ): SendVerifyCodeResponse {
        // Whatever the input, it always answers with code 1 after 800 ms.
        delay(800)
        return SendVerifyCodeResponse(
            code = 1,
            message = "Mock: 验证码已发送，任意 6 位数字可通过；输 '000000' 模拟验证码错",
        )
    }

    suspend fun bindWallet(
        walletAddress: String,
        account: String,
        accountType: String,
        @Suppress("UNUSED_PARAMETER") countryCode: String?,
        verifyCode: String,
    ): BindWalletResponse {
        delay(1200)
        // The checks below run in order and the first match wins, so "000000" gives 8010 even for
        // an account containing "bound", and "bound0000" gives 8055 rather than 8016.
        if (verifyCode == "000000") {
            return BindWalletResponse(
                code = 8010,
                message = "Mock: 验证码错误或过期",
            )
        }
        if (account.contains("bound", ignoreCase = true)) {
            return BindWalletResponse(
                code = 8055,
                message = "Mock: 该账户已绑其他钱包，请走自助解绑",
            )
        }
        if (account.endsWith("0000")) {
            return BindWalletResponse(
                code = 8016,
                message = "Mock: 未找到该账户",
            )
        }
        if (account.contains("frozen", ignoreCase = true)) {
            return BindWalletResponse(
                code = 8023,
                message = "Mock: 账户状态异常，请联系客服",
            )
        }
        // Only a mobile account of at least 7 characters is masked, so "13812345678" becomes
        // "138****5678". Any other case gives null.
        val maskedPhone = if (accountType == "mobile" && account.length >= 7)
            account.take(3) + "****" + account.takeLast(4) else null
        val maskedEmail = if (accountType == "email" && account.contains("@")) {
            val p = account.split("@", limit = 2)
            p[0].take(2) + "***@" + p[1]
        } else null
        // The tokens carry the current time, so each call returns new ones. The hash is masked to
        // an unsigned 32-bit value and shifted up by 9,000,000,000, so userId falls in
        // 9,000,000,000..13,294,967,295 and stays the same for the same address.
        return BindWalletResponse(
            code = 1,
            message = "Mock: 绑定成功",
            accessToken = "mock_access_${System.currentTimeMillis()}",
            refreshToken = "mock_refresh_${System.currentTimeMillis()}",
            userId = (walletAddress.hashCode().toLong() and 0xFFFFFFFFL) + 9_000_000_000L,
            mobileMasked = maskedPhone,
            emailMasked = maskedEmail,
        )
    }
}
