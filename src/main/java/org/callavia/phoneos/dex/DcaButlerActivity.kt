package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.exchange.proai.DcaPlanData
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * DCA butler screen.
 *
 * Lists the DCA plans loaded through [ProAIChatRepository] and opens the
 * TradingRoomActivity conversation room with the brief chosen on screen.
 */
@AndroidEntryPoint
class DcaButlerActivity : ComponentActivity() {

    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var plans by remember { mutableStateOf<List<DcaPlanData>?>(null) }
            LaunchedEffect(Unit) {
                // Real plan list from the live API; empty if the call fails.
                plans = runCatching { proaiRepo.getDcaPlans() }.getOrNull() ?: emptyList()
            }
            DcaButlerScreen(
                plans = plans,
                onClose = { finish() },
                onOpenChat = { brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaocheng")
                            .putExtra("brief", brief),
                    )
                },
            )
        }
    }
}
