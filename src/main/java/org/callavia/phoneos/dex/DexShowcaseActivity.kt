/*
 * Launches a demo screen that draws one sample card per dex message type under a dark Material 3
 * theme. The activity hands its content to DexTheme, which fills the colour scheme from
 * ProbeDexTokens. ButtonShowcase then builds each payload from ProbeDexMockData and passes it,
 * with its ct code and caption, to DexCustomMessageDispatcher. No state is kept, and the card list
 * is rebuilt whenever ButtonShowcase recomposes.
 */
package org.callavia.phoneos.dex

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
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
import org.callavia.phoneos.dex.msg_renderer.DexCustomMessageDispatcher
import org.callavia.phoneos.dex.msg_renderer.DexMessagePayload
import org.callavia.phoneos.dex.theme.ProbeDexTokens

class DexShowcaseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DexTheme wraps ButtonShowcase, so any MaterialTheme colour lookups inside the dispatched
        // cards resolve to the dark scheme rather than the Material default.
        setContent { DexTheme { ButtonShowcase() } }
    }
}

/** Material 3 dark colours from the ProbeDex tokens around [content]. */
@Composable
fun DexTheme(content: @Composable () -> Unit) {
    // Only primary, secondary, background, surface and the three "on" colours are set here; every
    // other slot keeps the darkColorScheme default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ProbeDexTokens.orange, secondary = ProbeDexTokens.orangeDeep,
            background = ProbeDexTokens.bgDark, surface = ProbeDexTokens.bgDarkElevated,
            onPrimary = Color.White, onBackground = Color.White, onSurface = Color.White,
        ),
        content = content,
    )
}

/** One card of each dex message type (ct 219–223), built from the mock data and drawn by the dispatcher. */
@Composable
fun ButtonShowcase() {
    // first() throws NoSuchElementException when the mock list is empty, so each mock list must
    // hold at least one entry.
    val v = ProbeDexMockData.vaults.first()
    val p = ProbeDexMockData.positions.first()
    // Index 1 takes the second bridge, so ProbeDexMockData.bridges needs at least two entries or
    // this line throws.
    val b = ProbeDexMockData.bridges[1]
    val builder = ProbeDexMockData.builders.first()
    // The unlock time is the current clock plus lockDays in milliseconds, so 7 lock days adds
    // 604,800,000 ms. Since items is not remembered, this timestamp is recomputed on every
    // recomposition. A vault whose humanId has no match gets an empty owner name.
    val items = listOf(
        ShowcaseItem(219, DexMessagePayload.DexOrder("0x1a2b3c4d5e6f7788", "BTC-PERP", "buy", 5, 65189.5, 0.0153, "filled", 0.42), "订单卡"),
        ShowcaseItem(220, DexMessagePayload.VaultFollowup(v.id, v.name, v.humanId, ProbeDexMockData.humanById(v.humanId)?.name ?: "",
            v.apy30d, v.aum, v.followers, System.currentTimeMillis() + v.lockDays * 86_400_000L, true), "Vault 跟单回访"),
        ShowcaseItem(221, DexMessagePayload.PerpPosition(p.sym, p.side, p.size, p.entry, p.mark, p.liq, p.pnl, p.lev, p.fund24h, p.mode), "永续持仓"),
        ShowcaseItem(222, DexMessagePayload.BridgeStatus(b.id, b.srcChain, b.dstChain, b.amount, b.status, b.etaSeconds, b.provider, b.txHash), "跨链状态"),
        ShowcaseItem(223, DexMessagePayload.BuilderRevenue(builder.devHandle, builder.humanId, "近 7 天", builder.fee7d, 1842, "@whale88", builder.address), "Builder 收益"),
    )
    // verticalScroll comes before padding, so the 16dp inset is applied inside the scrolling
    // content and scrolls with it.
    Column(Modifier.fillMaxSize().background(ProbeDexTokens.bgDark).verticalScroll(rememberScrollState()).padding(16.dp)) {
        items.forEach { item ->
            Text("ct=${item.ct} · ${item.label}", color = ProbeDexTokens.hintColor, fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
            // The caption above is only a label for the demo; the card is chosen by the dispatcher
            // from the ct code and payload.
            DexCustomMessageDispatcher(item.ct, item.payload, item.label)
        }
    }
}
