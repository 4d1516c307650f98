/*
 * Shows one shareable call card for a digital human and a symbol, then sends it as plain text.
 * ShareCardActivity reads four string extras, filling each missing one with its own default, and
 * hands them with a finish callback to ShareCardScreen. The screen resolves the human from mock
 * data, maps the lean to a label and color, draws the card, and on the button builds an
 * ACTION_SEND intent wrapped in a chooser.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

class ShareCardActivity : ComponentActivity() {

    companion object {
        const val EXTRA_HUMAN_ID = "human_id"
        const val EXTRA_SYMBOL = "symbol"
        const val EXTRA_READ = "read"
        const val EXTRA_LEAN = "lean"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each extra falls back on its own, so a caller may pass only some keys; passing only
        // symbol=ETH still shows the default human, read and an up lean.
        val humanId = intent.getStringExtra(EXTRA_HUMAN_ID) ?: "xiaocheng"
        val symbol = intent.getStringExtra(EXTRA_SYMBOL) ?: "BTC"
        val read = intent.getStringExtra(EXTRA_READ)
            ?: "盘口买盘略强、资金费率转正, 我小幅看涨, 但 15 分钟噪音大别重仓。"
        val lean = intent.getStringExtra(EXTRA_LEAN) ?: "up"

        setContent {
            ShareCardScreen(
                humanId = humanId,
                symbol = symbol,
                read = read,
                lean = lean,
                onBack = { finish() },
            )
        }
    }
}

/** A call card with the human, the symbol, their read and lean; sharing sends it as text. */
@Composable
fun ShareCardScreen(humanId: String, symbol: String, read: String, lean: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // An id not found in the mock data shows the first listed human instead, so the card's name
    // can differ from the id passed in; first() needs humans to be non-empty.
    val human = ProbeDexMockData.humanById(humanId) ?: ProbeDexMockData.humans.first()
    // Only the exact strings up and down are recognized; anything else, including UP, gets the
    // neutral label.
    val leanLabel = when (lean) { "up" -> "看涨"; "down" -> "看跌"; else -> "观望" }
    // Color follows the same three-way split as the label, so the two must change together.
    val leanColor = when (lean) { "up" -> ProbeDexTokens.profit; "down" -> ProbeDexTokens.loss; else -> ProbeDexTokens.hintColor }
    DexPage("分享研判卡", null, onBack) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ProbeDexTokens.bgDarkElevated).padding(16.dp)) {
            Text("${human.name} · ${human.role}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(symbol, color = ProbeDexTokens.orange, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(10.dp))
                DexPill(leanLabel, leanColor)
            }
            Spacer(Modifier.height(8.dp))
            Text(read, color = Color.White, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        DexButton("分享出去", Modifier.fillMaxWidth()) {
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // The shared text uses the resolved human name and the mapped label, not the raw
                // id or lean string, so it matches what the card shows.
                putExtra(Intent.EXTRA_TEXT, "${human.name} 对 $symbol 的研判: $leanLabel — $read\nhttps://app.example/d")
            }
            // The chooser makes the system offer its app picker each time instead of a remembered
            // default target.
            context.startActivity(Intent.createChooser(share, "分享研判卡"))
        }
    }
}
