package org.callavia.phoneos.dapp.walletconnect

/**
 * personal_sign 消息静态解码 + 高危模式检测.
 *
 * 设计原则:
 * - 静态 ASCII / hex 解码 + 关键词匹配, 0 链上查询
 * - 高危模式覆盖主流钓鱼手法:
 *   - EIP-2612 permit (Uniswap / PancakeSwap 标准, 永久授权漏洞)
 *   - ERC20 approve / setApprovalForAll
 *   - 直接 transferFrom 操作
 *   - OpenSea Seaport order
 *   - Uniswap Permit2 batch
 *   - EIP-712 typed data hash 形态 (64 位 hex, 即 32 字节)
 * - 普通文本登录消息 (SIWE EIP-4361 格式) 默认放行但显示风险等级;
 *   SIWE 消息内含 permit / approve 关键词时按钓鱼处理
 * - 二进制 / 未知格式 → 保守警告
 *
 * 限制: 静态关键词检测可被攻击者改写 dApp 浅浅规避. 当前仅为"基础风险提示", 不是完美鉴定.
 */
object PersonalSignAnalyzer {

    enum class RiskLevel {
        CRITICAL,    // 强烈建议拒签
        WARNING,     // 内容可疑需谨慎
        INFO,        // 普通登录, 标准格式
        PLAIN_TEXT,  // 普通文本
    }

    enum class Category {
        PERMIT_EIP2612,         // ERC-2612 permit (Uniswap / 等)
        APPROVE,                // ERC20 approve(spender, amount)
        APPROVE_ALL,            // setApprovalForAll(operator, true) - NFT 全权
        TRANSFER_FROM,          // transferFrom(from, to, amount)
        OPENSEA_SEAPORT,        // OpenSea Seaport order
        UNISWAP_PERMIT2,        // Uniswap Permit2 batch
        TYPED_DATA_HASH,        // EIP-712 typed data hash 风险形态
        SIWE_LOGIN,             // "example.com wants you to sign in with..."
        PLAIN_TEXT,             // 普通文本
        UNKNOWN_BINARY,         // 二进制 / 无法解码
    }

    /**
     * requireExplicitConsent defaults to true only for CRITICAL and WARNING. INFO and PLAIN_TEXT
     * results pass false anyway.
     */
    data class Result(
        val level: RiskLevel,
        val category: Category,
        val decodedText: String?,
        val rawHex: String,
        val warning: String,
        /** UI 是否需要强制二次确认才允许签名 (CRITICAL / WARNING 默认 true). */
        val requireExplicitConsent: Boolean = level == RiskLevel.CRITICAL
                                                  || level == RiskLevel.WARNING,
    )

    /**
     * 分析 personal_sign 消息.
     *
     * @param hexOrUtf8 personal_sign params[0] 字段 (通常是 hex 字符串, 也可能是 UTF-8 直传)
     */
    fun analyze(hexOrUtf8: String): Result {
        /**
         * Trimming first keeps surrounding whitespace from defeating the "0x" check or adding
         * spaces to the hex.
         */
        val s = hexOrUtf8.trim()
        /**
         * Input is hex only with a 0x prefix and hex digits after it, so "0x" alone gives empty
         * rawHex. Something like "0xzz" falls through and is treated as text.
         */
        val isHex = s.startsWith("0x", ignoreCase = true) &&
            s.drop(2).all { it in "0123456789abcdefABCDEF" }

        val rawHex: String
        val decoded: String?
        if (isHex) {
            rawHex = s.drop(2).lowercase()
            // hex → utf-8 (失败就保留 null)
            decoded = runCatching {
                // An odd trailing digit becomes a one-digit byte ("0xabc" gives ab, 0c). Malformed
                // UTF-8 becomes U+FFFD replacement characters rather than throwing.
                String(rawHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.UTF_8)
            }.getOrNull()
        } else {
            // UTF-8 直传 (某些 dApp 直接用 utf-8 字符串)
            rawHex = s.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
            decoded = s
        }

        // 1. EIP-712 typed data hash 形态: 64 位 hex (32 字节), 解码后不是可读文本
        if (rawHex.length == 64 && (decoded == null || decoded.none { it.isLetterOrDigit() } ||
                (isHex && decoded.any { it == '\uFFFD' || (it.isISOControl() && !it.isWhitespace()) }))) {
            return Result(
                level = RiskLevel.WARNING,
                category = Category.TYPED_DATA_HASH,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "⚠️ 这是 EIP-712 结构化数据摘要 (Typed Data Hash). 你看不到原文, " +
                          "可能含 permit / 授权 / 挂单等高风险操作. **未充分信任此 dApp 之前不要签**.",
            )
        }

        // 2. 无法解码为文本 (二进制乱码)
        if (decoded == null) {
            return Result(
                level = RiskLevel.WARNING,
                category = Category.UNKNOWN_BINARY,
                decodedText = null,
                rawHex = rawHex,
                warning = "⚠️ 无法解码为文本的二进制数据. 可能是结构化数据 hash 或加密 payload. " +
                          "**未充分信任此 dApp 之前不要签**.",
            )
        }

        /**
         * Kotlin lowercase() ignores the device locale, so every keyword below must be written in
         * lowercase, as in "setapprovalforall".
         */
        val text = decoded.lowercase()

        // 3. SIWE 标准登录 (EIP-4361); 内含 permit / approve 关键词视为钓鱼伪装
        if (text.contains("wants you to sign in") || text.contains("sign-in with ethereum")) {
            // This runs before the permit and approve checks, so a SIWE text containing "permit2"
            // or "approveall" is still reported here as CRITICAL.
            val hasPermitInside = text.contains("permit") || text.contains("approve")
            return if (hasPermitInside) {
                // Any hit is labelled PERMIT_EIP2612, even when only "approve" matched.
                Result(
                    level = RiskLevel.CRITICAL,
                    category = Category.PERMIT_EIP2612,
                    decodedText = decoded,
                    rawHex = rawHex,
                    warning = "🚨 检测到 SIWE 登录消息**但内容含 permit / approve 关键词**. " +
                              "极可能是钓鱼伪装. **不要签!**",
                )
            } else {
                Result(
                    level = RiskLevel.INFO,
                    category = Category.SIWE_LOGIN,
                    decodedText = decoded,
                    rawHex = rawHex,
                    warning = "ℹ️ 这是 SIWE 登录消息. 标准用于 dApp 身份验证, 不直接转账, 但请确认 dApp 可信.",
                    requireExplicitConsent = false,
                )
            }
        }

        // 4. EIP-2612 permit (Uniswap / PancakeSwap 标准)
        // 关键词: "permit(" 或 "name":"permit"
        if (text.contains("permit(") || text.contains("\"name\":\"permit\"")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.PERMIT_EIP2612,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 这是 ERC-2612 **permit** 授权. 签了等于让 spender 永久转走你的 token. " +
                          "如果你不是在 Uniswap/PancakeSwap 等知名平台主动 swap, **绝对不要签!**",
            )
        }

        // 5. setApprovalForAll (NFT 全权授权)
        if (text.contains("setapprovalforall") || text.contains("set approval for all")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.APPROVE_ALL,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 这是 **setApprovalForAll(NFT 全权)** 授权. 签了 = 该合约可转走你所有该系列 NFT. " +
                          "**绝对不要签!**",
            )
        }

        // 6. ERC20 approve(spender, amount)
        if (text.contains("approve(") || text.contains("approveall")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.APPROVE,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 这是 **approve** ERC20 授权. 签了等于让 spender 转走指定额度 token. " +
                          "确认 spender + amount 后再签.",
            )
        }

        // 7. transferFrom
        if (text.contains("transferfrom(") || text.contains("transfer from")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.TRANSFER_FROM,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 检测到 **transferFrom** 操作. 签了等于直接转账. **核对 to / amount 后再签!**",
            )
        }

        // 8. OpenSea Seaport
        if (text.contains("seaport") || text.contains("opensea") || text.contains("orderhash")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.OPENSEA_SEAPORT,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 这是 **OpenSea Seaport 挂单** 签名. 签了等于以指定价格挂卖 NFT. " +
                          "**确认价格不是 0 或异常低价, 否则你的 NFT 会被零价收走!**",
            )
        }

        // 9. Uniswap Permit2
        if (text.contains("permit2") || text.contains("permitsingle") || text.contains("permitbatch")) {
            return Result(
                level = RiskLevel.CRITICAL,
                category = Category.UNISWAP_PERMIT2,
                decodedText = decoded,
                rawHex = rawHex,
                warning = "🚨 这是 **Uniswap Permit2** 批量授权. 签了 = 多个 token 一起授权给某 spender. " +
                          "**核对 spender 是否真是 Uniswap Universal Router!**",
            )
        }

        // 10. 危险关键词启发式 (兜底)
        val riskyTokens = listOf(
            "authorize" to "授权",
            "spend" to "消费",
            "allowance" to "额度",
            "withdraw" to "提取",
            "transfer" to "转账",
        )
        /**
         * return inside this inline forEach exits analyze(). The first keyword in list order wins,
         * not the first one in the text.
         */
        riskyTokens.forEach { (kw, label) ->
            if (text.contains(kw)) {
                return Result(
                    level = RiskLevel.WARNING,
                    category = Category.PLAIN_TEXT,
                    decodedText = decoded,
                    rawHex = rawHex,
                    warning = "⚠️ 消息含 \"$kw\" ($label) 关键词. 普通登录消息不应含此类词, 请谨慎.",
                )
            }
        }

        // 11. 默认普通文本
        return Result(
            level = RiskLevel.PLAIN_TEXT,
            category = Category.PLAIN_TEXT,
            decodedText = decoded,
            rawHex = rawHex,
            warning = "✓ 看起来是普通文本消息. 仍建议确认 dApp 可信.",
            requireExplicitConsent = false,
        )
    }
}
