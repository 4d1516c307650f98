/*
 * Lists every digital human from the mock data with role, tag, online state and signed 30-day
 * return, and opens a trading room for the one tapped. SummonPickerActivity passes the chosen id
 * to TradingRoomActivity as the human_id extra and then closes itself.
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

class SummonPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The summon callback calls finish() after startActivity, removing the picker, so back
            // from the trading room skips past it; the onBack path only finishes.
            SummonPickerScreen(
                onSummon = { humanId ->
                    val intent = Intent(this, TradingRoomActivity::class.java)
                    intent.putExtra("human_id", humanId)
                    startActivity(intent)
                    finish()
                },
                onBack = { finish() },
            )
        }
    }
}

/** Lists the digital humans; tapping one summons them. */
@Composable
fun SummonPickerScreen(onSummon: (String) -> Unit, onBack: () -> Unit) {
    DexPage("召唤数字交易员", "选一位陪你做单", onBack) {
        // Rows follow the order of the humans list and are not filtered by online state, so
        // offline humans can be summoned too. The value color checks roi30d >= 0, so a return of
        // exactly 0 gets the profit color and any negative value gets loss.
        ProbeDexMockData.humans.forEach { h ->
            DexRow(
                "${h.name} · ${h.role}", "${h.tag} · ${if (h.online) "在线" else "离线"}",
                DexLogic.fmtPctSigned(h.roi30d), if (h.roi30d >= 0) ProbeDexTokens.profit else ProbeDexTokens.loss,
            ) { onSummon(h.id) }
        }
    }
}
