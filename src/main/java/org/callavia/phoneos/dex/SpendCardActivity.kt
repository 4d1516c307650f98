/*
 * Shows a fixed list of recent card payments, each with a fiat and a crypto amount, and turns that
 * list into a text brief. SpendCardActivity hosts SpendCardScreen and supplies the brief callback,
 * which opens TradingRoomActivity with a fixed human_id and the brief as extras.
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

class SpendCardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // This activity is not finished when the trading room opens, so back from there
            // returns to the spending list.
            SpendCardScreen(
                onBack = { finish() },
                onAiBrief = { brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoxia")
                            .putExtra("brief", brief)
                    )
                },
            )
        }
    }
}

/**
 * Amounts and times are preformatted display strings, so nothing here sums or converts them; the
 * brief below only counts the entries.
 */
private val SPEND_TXNS = listOf(
    SpendTxn("星巴克", "¥38.00", "5.26 USDT", "☕", "今天 09:12"),
    SpendTxn("滴滴出行", "¥26.50", "3.67 USDT", "🚕", "昨天 19:40"),
    SpendTxn("盒马", "¥152.30", "21.07 USDT", "🛒", "05-20"),
)

/** Card spending paid in crypto; the brief button hands the list to the butler. */
@Composable
fun SpendCardScreen(onBack: () -> Unit, onAiBrief: (brief: String) -> Unit) {
    DexPage("消费卡", "crypto 直刷", onBack) {
        DexSection("最近消费")
        // Passes icon with merchant, then the time, then both amounts joined by a dot as DexRow's
        // three text arguments.
        SPEND_TXNS.forEach { t -> DexRow("${t.icon} ${t.merchant}", t.time, "${t.fiat} · ${t.crypto}") }
        Spacer(Modifier.height(12.dp))
        DexButton("AI 账单简报", Modifier.fillMaxWidth()) {
            // With the three entries above, the brief states a count of 3 and lists each merchant
            // with its fiat amount, separated by the ideographic comma; crypto amounts and times
            // are left out.
            onAiBrief("最近 ${SPEND_TXNS.size} 笔消费: " + SPEND_TXNS.joinToString("、") { "${it.merchant} ${it.fiat}" } + " 帮我看看花在哪了")
        }
    }
}
