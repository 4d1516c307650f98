/*
 * Each chain is one enum constant with a lowercase slug, a UI name, a bubble short code and a
 * colour. fromSlug turns a slug string back into a constant.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.compose.ui.graphics.Color

/**
 * 链身份的单一来源。
 *
 * 每条链的 [color] 是其视觉身份色;[slug] 为小写标识;
 * [display] 用于 UI 文案;[short] 为圆形气泡内的短码。
 */
enum class ChainId(
    val slug: String,
    val display: String,
    val short: String,
    val color: Color,
) {
    PROBE("probe", "CallaVia", "PR", Color(0xFFFF752B)),
    RYDBERG("rydberg", "Rydberg 测试网", "RY", Color(0xFFAF52DE)),
    ETH("eth", "Ethereum", "ETH", Color(0xFF627EEA)),
    BSC("bsc", "BSC", "BSC", Color(0xFFF0B90B)),
    POLYGON("polygon", "Polygon", "POL", Color(0xFF8247E5)),
    SOLANA("solana", "Solana", "SOL", Color(0xFF14F195)),
    ARBITRUM("arbitrum", "Arbitrum", "ARB", Color(0xFF28A0F0)),
    OPTIMISM("optimism", "Optimism", "OP", Color(0xFFFF0420)),
    TRON("tron", "TRON", "TRX", Color(0xFFE60012)),
    BITCOIN("bitcoin", "Bitcoin", "BTC", Color(0xFFF7931A));

    /**
     * A lookup of "ETH" finds ETH. Any slug that matches no entry returns PROBE, never null, so a
     * miss looks the same as "probe".
     */
    companion object {
        /**
         * 按 slug 解析(大小写不敏感),输入不识别则回落 PROBE。
         */
        fun fromSlug(slug: String): ChainId =
            entries.find { it.slug.equals(slug, ignoreCase = true) } ?: PROBE
    }
}
