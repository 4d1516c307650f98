/*
 * Lists fixed yield products and, on a tap, opens the trading room of that product's manager with
 * a question already written. EarnActivity hosts EarnScreen and supplies two callbacks: back
 * finishes the activity, and the agent callback starts TradingRoomActivity with "human_id" and
 * "brief" extras. EarnScreen reads the constant EARN_PRODUCTS and formats each row from the
 * product fields.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

class EarnActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The extra keys "human_id" and "brief" are the names TradingRoomActivity is started
            // with here and in the toolbox grid, so both places must use the same spelling.
            EarnScreen(
                onBack = { finish() },
                onOpenAgent = { humanId, brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", humanId).putExtra("brief", brief))
                },
            )
        }
    }
}

/**
 * Fields are positional: id, name, apy, kind, lockDays, risk, humanId, pitch. A lockDays of 0 is
 * shown as "随存随取". The quant product's 4 is shown as "锁定 4 天", and risk 3 becomes "R3".
 */
private val EARN_PRODUCTS = listOf(
    EarnProduct("gold", "黄金秒息", 4.8, "活期", 0, 1, "xiaohua", "随存随取, 按秒计息"),
    EarnProduct("usdt-flex", "USDT 活期", 6.2, "活期", 0, 1, "xiaocheng", "稳定币活期, 风险最低"),
    EarnProduct("eth-30", "ETH 30 天定期", 9.5, "定期", 30, 2, "xiaomei", "锁 30 天换更高年化"),
    EarnProduct("quant-grid", "BTC 网格量化", 28.4, "量化", 4, 3, "xiaocheng", "震荡市网格, 回撤可控"),
)

/** Yield products side by side, highest APY first; each opens its manager's room with a question. */
@Composable
fun EarnScreen(onBack: () -> Unit, onOpenAgent: (humanId: String, brief: String) -> Unit) {
    // The three arguments before the content lambda are the page title, subtitle and back action.
    DexPage("链上理财", "理财官陪你选", onBack) {
        // sortedByDescending returns a new sorted list and leaves EARN_PRODUCTS unchanged, so rows
        // appear as 28.4, 9.5, 6.2, 4.8. The same "%.1f" rounding feeds both the value column and
        // the brief. For example, the grid product sends the brief "BTC 网格量化 年化 28.4% 适合我吗".
        EARN_PRODUCTS.sortedByDescending { it.apy }.forEach { p ->
            DexRow(
                "${p.name} · ${p.kind}",
                "${if (p.lockDays == 0) "随存随取" else "锁定 ${p.lockDays} 天"} · 风险 R${p.risk} · ${p.pitch}",
                "${"%.1f".format(p.apy)}%", ProbeDexTokens.profit,
            ) { onOpenAgent(p.humanId, "${p.name} 年化 ${"%.1f".format(p.apy)}% 适合我吗") }
        }
    }
}
