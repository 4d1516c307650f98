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
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * Daily check-in screen.
 *
 * Shows the current login streak loaded through [ProAIChatRepository] and
 * opens the TradingRoomActivity conversation room with a fixed check-in brief.
 */
@AndroidEntryPoint
class DailyCheckinActivity : ComponentActivity() {

    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var streak by remember { mutableStateOf<Int?>(null) }
            LaunchedEffect(Unit) {
                // Real streak from the live API; 0 if there is no agent info or the call fails.
                streak = runCatching { proaiRepo.getAgentInfo()?.loginStreak }.getOrNull() ?: 0
            }
            DailyCheckinScreen(
                streak = streak,
                onClose = { finish() },
                onOpenChat = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoxia")
                            .putExtra("brief", "\u6211\u7684\u8fde\u7b7e + \u4eca\u5929\u8be5\u7b7e\u5230\u4e86\u5417"),
                    )
                },
            )
        }
    }
}
