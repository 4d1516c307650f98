package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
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

    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects proaiRepo inside super.onCreate, so this call must come before setContent
        // reads the repository.
        super.onCreate(savedInstanceState)
        setContent {
            // Start null until the fetch below resolves.
            var realAlerts by remember { mutableStateOf<List<WatchAlert>?>(null) }
            // The Unit key runs the fetch once per composition; a recreated activity starts from
            // null and fetches again.
            LaunchedEffect(Unit) {
                // Fetch via proaiRepo.getAlertsList(); a failure or a null
                // result ends up as an empty list.
                val alerts: List<WatchAlert>? = runCatching {
                    // The mapping sits outside runCatching and keeps the repository order.
                    // Teachers cycle by index: with three teachers, the fourth alert (i = 3) gets
                    // the first. ALERT_TEACHERS must be non-empty.
                    proaiRepo.getAlertsList()
                }.getOrNull()?.mapIndexed { i, d ->
                    WatchAlert(
                        id = d.id.toString(), sym = d.symbol,
                        cond = DexLogic.alertCond(d.direction, d.targetPrice),
                        teacher = ALERT_TEACHERS[i % ALERT_TEACHERS.size],
                        active = d.active, triggered = d.triggered
                    )
                }
                realAlerts = alerts ?: emptyList()
            }
            // Stable lambda refs so recomposition does not hand
            // WatchAlertScreen new callbacks.
            val onBack = remember(this) { { finish() } }
            val onOpen = remember(this) {
                { humanId: String, brief: String ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                }
            }
            // realAlerts stays null until the fetch resolves, then becomes a list that may be
            // empty.
            WatchAlertScreen(realAlerts = realAlerts, onBack = onBack, onOpen = onOpen)
        }
    }
}
