package org.callavia.phoneos.dex.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设计体系 token 的单一来源:颜色、字号、间距、圆角.
 */
object ProbeDexTokens {

    // === 品牌橙 ===
    val orange            = Color(0xFFF69155)
    val orangeDeep        = Color(0xFFF47833)
    val orange700         = Color(0xFFC56B33)
    val orange50          = Color(0xFFFFE9DC)
    val orange100         = Color(0xFFFFD3B8)
    // orange at 18% alpha (0x2E), the accent tint of highlighted rows on dark.
    val orangeSoft        = Color(0x2EF69155)
    /**
     * The vertical gradient runs top to bottom, from the lighter orange to the red.
     */
    val flameGradient     = Brush.verticalGradient(listOf(Color(0xFFF9A05D), Color(0xFFDD3C28)))

    // === 涨跌 ===
    val profit            = Color(0xFF22C55E)   // 涨 绿
    /**
     * Alpha 0x1A is 26 of 255, about 10% opacity. The green is darker than profit.
     */
    val profitBg          = Color(0x1A15803D)
    val loss              = Color(0xFFEF4444)   // 跌 红
    /**
     * Uses the same 0x1A alpha as profitBg.
     */
    val lossBg            = Color(0x1ADC2626)

    // === 状态 ===
    val info              = Color(0xFF3B82F6)
    val warn              = Color(0xFFFBBF24)

    // === 墨 & 分割 ===
    val ink               = Color(0xFF101418)
    val inkSub            = Color(0xFF5F6B7A)
    val inkDisabled       = Color(0xFFB7C0CC)
    // Secondary text on dark backgrounds.
    val hintColor         = Color.White.copy(alpha = 0.55f)
    val divider           = Color(0xFFE6EAF0)

    // === 浅色底 ===
    val bgLight           = Color(0xFFFFFFFF)
    val bgLightElevated   = Color(0xFFF7F9FB)

    // === 深色底 ===
    val bgDark            = Color(0xFF0F1419)
    val bgDarkElevated    = Color(0xFF181F26)
    val bgDarkSoft        = Color(0xFF1F2731)
    // 半透明的深色底(bgDark 加 alpha 0xB8).
    val bgGlass           = Color(0xB80F1419)

    // === 链品牌色 ===
    object Chain {
        // This is the same value as orange but a separate literal, so changing one leaves the
        // other as it was.
        val callaVia = Color(0xFFF69155)
        val rydberg    = Color(0xFFFFB066)
        val eth        = Color(0xFF627EEA)
        val bsc        = Color(0xFFF0B90B)
        val polygon    = Color(0xFF8247E5)
        val base       = Color(0xFF0052FF)
        val tron       = Color(0xFFFF060A)
        val bitcoin    = Color(0xFFF7931A)
        val solana     = Color(0xFF14F195)
    }

    // === 字号 ===
    val fDisplay          = 28.sp
    val fH1               = 24.sp
    val fH2               = 20.sp
    val fH3               = 18.sp
    val fBody             = 14.sp
    val fCaption          = 12.sp
    val fMicro            = 10.sp

    // === 间距 === (以 4dp 为基准)
    val sp1 = 4.dp;   val sp2 = 8.dp
    val sp3 = 12.dp;  val sp4 = 16.dp
    val sp5 = 20.dp;  val sp6 = 24.dp
    val sp7 = 32.dp;  val sp8 = 48.dp
    val sp9 = 64.dp

    // === 圆角 ===
    val rChip    = 999.dp
    val rButton  = 12.dp
    val rCard    = 16.dp
    val rDialog  = 20.dp
    val rSheetTop = 24.dp
    val rOrderbook = 0.dp
}
