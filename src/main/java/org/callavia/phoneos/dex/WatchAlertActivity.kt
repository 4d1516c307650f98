/*
 * Shows the user's price watch alerts on a Compose screen and lets them ask the trader assigned to
 * an alert for a brief. WatchAlertActivity fetches alerts once from the injected repository and
 * maps each one into a WatchAlert, picking a trader by list position. It passes the result to
 * WatchAlertScreen as a nullable list. WatchAlertScreen turns that list into a loading, sample or
 * real state and keeps its own copy of the rows so sample rows can be toggled. It draws a banner
 * for the first triggered alert and one AlertRow per alert, and taps travel up through onBrief,
 * which the activity turns into a TradingRoomActivity launch.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.data.DigitalHumanBroker
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * WatchAlert — Dex's price-alert screen.
 *
 * `onCreate` calls [ProAIChatRepository.getAlertsList]; a non-null result is
 * mapped into [WatchAlert] rows for [WatchAlertScreen] (may be empty). A null
 * result or a failure → `emptyList()`.
 */
@AndroidEntryPoint
class WatchAlertActivity : Hilt_WatchAlertActivity() {

    /**
     * Filled in by Hilt through the generated base class, so it may only be read after
     * super.onCreate has run; touching it earlier throws because it is lateinit.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContent, because injection of proaiRepo happens inside the
        // superclass onCreate.
        super.onCreate(savedInstanceState)
        setContent {
            // Start null until the fetch below resolves.
            var realAlerts by remember { mutableStateOf<List<WatchAlert>?>(null) }
            // Keyed on Unit, so the fetch runs once when the content first composes and is not
            // restarted by recomposition; a recreated activity runs it again from scratch.
            LaunchedEffect(Unit) {
                // Fetch via proaiRepo.getAlertsList(); a failure or a null
                // result ends up as an empty list.
                val alerts: List<WatchAlert>? = runCatching {
                    // Traders are assigned by position, not by anything in the alert data: index 0
                    // gets ALERT_TEACHERS[0], and index 7 gets 7 % 5 = 2, which is "hecong".
                    proaiRepo.getAlertsList()
                }.getOrNull()?.mapIndexed { i, d ->
                    WatchAlert(
                        id = d.id.toString(), sym = d.symbol,
                        cond = DexLogic.alertCond(d.direction, d.targetPrice),
                        humanId = ALERT_TEACHERS[i % ALERT_TEACHERS.size],
                        active = d.active, triggered = d.triggered
                    )
                }
                // This single assignment moves the screen from the loading state to either the
                // sample or the real state, and it triggers the recomposition that does so.
                realAlerts = alerts ?: emptyList()
            }
            // Stable lambda refs so recomposition does not hand
            // WatchAlertScreen new callbacks.
            val onBack = remember(this) { { finish() } }
            // The trader id and question text are passed as the "human_id" and "brief" extras, and
            // the receiving activity must read those exact keys.
            val onOpen = remember(this) {
                { humanId: String, brief: String ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                }
            }
            // realAlerts stays null until the LaunchedEffect assigns it, so the first frames
            // always render the loading state.
            WatchAlertScreen(realAlerts = realAlerts, onClose = onBack, onBrief = onOpen)
        }
    }
}

/**
 * 盯盘提醒 — lists the user's watch alerts, each delegated to a digital trader.
 * Tapping an alert asks that trader for a brief. Falls back to sample alerts
 * when the user has no real alerts yet.
 */

// Sample alerts shown when the user has no real alerts yet.
private val MOCK_ALERTS = listOf(
    WatchAlert("a1", "BTC", "突破 \$70,000", "xiaocheng", true, true),
    WatchAlert("a2", "ETH", "跌破 \$3,000", "xiaomei", true, false),
    WatchAlert("a3", "BTC", "资金费率转负 (空头拥挤)", "hecong", true, false),
    WatchAlert("a4", "黄金", "日内波动 > 1.5%", "xiaoying", false, false),
)

/**
 * Its size of 5 is the modulus in the index-based trader assignment in WatchAlertActivity; adding
 * or removing names shifts which trader each real alert gets.
 */
private val ALERT_TEACHERS = listOf("xiaocheng", "xiaomei", "hecong", "xiaohua", "xiaoying")

/**
 * @param realAlerts `null` = fetching, `emptyList()` = none yet, non-empty = the
 *   user's real alerts. Only an empty result falls back to the sample alerts.
 */
@Composable
fun WatchAlertScreen(
    realAlerts: List<WatchAlert>? = null,
    onClose: () -> Unit,
    onBrief: (humanId: String, question: String) -> Unit,
) {
    // loading and isReal are mutually exclusive: null gives loading true and isReal false, an
    // empty list makes both false, and a non-empty list gives only isReal true.
    val loading = realAlerts == null
    val isReal = !realAlerts.isNullOrEmpty()
    // Keying remember on realAlerts discards the local copy, including any sample toggles,
    // whenever the list passed in changes, for example when null becomes the fetched result.
    var alerts by remember(realAlerts) {
        mutableStateOf(
            when {
                // An empty list while loading means no banner and no rows are drawn, only the
                // header label and the new-alert row.
                realAlerts == null -> emptyList()      // still fetching
                realAlerts.isEmpty() -> MOCK_ALERTS     // none yet
                else -> realAlerts
            },
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(ProbeDexTokens.bgDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("←", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.width(12.dp))
            Text("盯盘提醒", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text("数字交易员替你盯", color = ProbeDexTokens.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives the scrolling column all the height left under the fixed header row, so
        // only the list scrolls.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Highlight the first triggered alert; tapping it asks its trader for a brief.
            val triggered = alerts.firstOrNull { it.triggered }
            if (triggered != null) {
                // humanById may return null for an id it does not know, and the banner then falls
                // back to a generic trader label.
                val who = ProbeDexMockData.humanById(triggered.humanId)?.name ?: "数字交易员"
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(ProbeDexTokens.orange, ProbeDexTokens.orangeDeep)))
                        .clickable { onBrief(triggered.humanId, "${triggered.sym} ${triggered.cond} 触发原因 + 操作建议") }
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("🔔 $who 盯到了: ${triggered.sym} ${triggered.cond}",
                                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text("点开看 TA 视频解读为什么动、现在该不该操作", color = Color.White.copy(alpha = 0.92f), fontSize = 12.sp)
                        }
                        Text("▸", color = Color.White, fontSize = 20.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
            }

            // loading is checked first because isReal is also false while fetching, and that check
            // keeps the sample caption from flashing before the data arrives.
            Text(
                when {
                    loading -> "  读取你的真实提醒中…"
                    isReal -> "  我的提醒(真实)"
                    else -> "  我的提醒(示例 · 你还没设过真实提醒)"
                },
                modifier = Modifier.padding(horizontal = 16.dp), color = if (isReal) ProbeDexTokens.profit.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp, fontWeight = if (isReal) FontWeight.Bold else FontWeight.Normal,
            )
            Spacer(Modifier.height(8.dp))
            // Toggling rebuilds the list, flipping active only on the row whose id matches;
            // toggling sample a4 turns its active from false to true and leaves a1 to a3
            // unchanged. The assignment to the alerts state then recomposes the rows.
            alerts.forEach { a ->
                AlertRow(
                    a = a,
                    readOnly = isReal,   // real alerts show status only; sample alerts toggle locally
                    onToggle = { if (!isReal) alerts = alerts.map { if (it.id == a.id) it.copy(active = !it.active) else it } },
                    onBrief = { onBrief(a.humanId, "${a.sym} ${a.cond} 这个提醒怎么看") },
                )
            }

            // New alert (setup)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 7.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                    .clickable { }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("＋", color = ProbeDexTokens.orange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Text("新建提醒 (选币 + 条件 + 指派数字交易员盯)", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one alert as a tappable card: symbol, an optional triggered badge and condition text on
 * the left, and either a status pill or a Switch on the right depending on readOnly.
 */
@Composable
private fun AlertRow(
    a: WatchAlert,
    readOnly: Boolean = false,   // shows the status instead of a toggle
    onToggle: () -> Unit,
    onBrief: () -> Unit,
) {
    // A null lookup is tolerated, and the condition line then shows a generic trader word instead
    // of a name.
    val teacher = ProbeDexMockData.humanById(a.humanId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ProbeDexTokens.bgDarkElevated)
            .clickable { onBrief() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(a.sym, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                // The badge appears only for triggered alerts, independently of active, so a
                // stopped alert can still show as triggered.
                if (a.triggered) {
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(ProbeDexTokens.profit.copy(alpha = 0.18f)).padding(horizontal = 7.dp, vertical = 2.dp),
                    ) { Text("已触发", color = ProbeDexTokens.profit, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(3.dp))
            Text("${a.cond} · ${teacher?.name ?: "交易员"} 盯", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
        }
        // The 999.dp corner radius is clamped by Compose to half the pill's height, which yields
        // fully rounded ends. The background ends at alpha 0.18 in both states because copy(alpha)
        // replaces the 0.3 set on the inactive color.
        if (readOnly) {
            // Read-only: show the status pill instead of a toggle.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background((if (a.active) ProbeDexTokens.profit else Color.White.copy(alpha = 0.3f)).copy(alpha = 0.18f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(if (a.active) "在盯" else "已停", color = if (a.active) ProbeDexTokens.profit else Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // onCheckedChange ignores the value it is given and calls onToggle, which flips active
            // from the current list, so the switch and the list state cannot drift apart.
            Switch(
                checked = a.active,
                onCheckedChange = { onToggle() },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = ProbeDexTokens.orange,
                    uncheckedThumbColor = Color.White.copy(alpha = 0.6f),
                    uncheckedTrackColor = Color.White.copy(alpha = 0.12f),
                ),
            )
        }
    }
}
