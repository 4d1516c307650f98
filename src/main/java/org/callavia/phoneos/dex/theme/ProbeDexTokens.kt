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
    val Orange            = Color(0xFFF69155)
    val OrangeDeep        = Color(0xFFF47833)
    val Orange700         = Color(0xFFC56B33)
    val Orange50          = Color(0xFFFFE9DC)
    val Orange100         = Color(0xFFFFD3B8)
    /**
     * The vertical gradient runs top to bottom, from the lighter orange to the red.
     */
    val FlameGradient     = Brush.verticalGradient(listOf(Color(0xFFF9A05D), Color(0xFFDD3C28)))

    // === 涨跌 ===
    val Profit            = Color(0xFF22C55E)   // 涨 绿
    /**
     * Alpha 0x1A is 26 of 255, about 10% opacity. The green is darker than Profit.
     */
    val ProfitBg          = Color(0x1A15803D)
    val Loss              = Color(0xFFEF4444)   // 跌 红
    /**
     * Uses the same 0x1A alpha as ProfitBg.
     */
    val LossBg            = Color(0x1ADC2626)

    // === 状态 ===
    val Info              = Color(0xFF3B82F6)
    val Warn              = Color(0xFFFBBF24)

    // === 墨 & 分割 ===
    val Ink               = Color(0xFF101418)
    val InkSub            = Color(0xFF5F6B7A)
    val InkDisabled       = Color(0xFFB7C0CC)
    val Divider           = Color(0xFFE6EAF0)

    // === 浅色底 ===
    val BgLight           = Color(0xFFFFFFFF)
    val BgLightElevated   = Color(0xFFF7F9FB)

    // === 深色底 ===
    val BgDark            = Color(0xFF0F1419)
    val BgDarkElevated    = Color(0xFF181F26)
    val BgDarkSoft        = Color(0xFF1F2731)
    // 半透明的深色底(BgDark 加 alpha 0xB8).
    val BgGlass           = Color(0xB80F1419)

    // === 链品牌色 ===
    object Chain {
        // This is the same value as Orange but a separate literal, so changing one leaves the
        // other as it was.
        val CallaVia = Color(0xFFF69155)
        val Rydberg    = Color(0xFFFFB066)
        val Eth        = Color(0xFF627EEA)
        val Bsc        = Color(0xFFF0B90B)
        val Polygon    = Color(0xFF8247E5)
        val Base       = Color(0xFF0052FF)
        val Tron       = Color(0xFFFF060A)
        val Bitcoin    = Color(0xFFF7931A)
        val Solana     = Color(0xFF14F195)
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
