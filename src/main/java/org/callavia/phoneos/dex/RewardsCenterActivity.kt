package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.exchange.proai.AirdropEvent
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * RewardsCenterActivity — shows the airdrop balance, total earned,
 * recent airdrop events and invite stats.
 */
@AndroidEntryPoint
class RewardsCenterActivity : ComponentActivity() {

    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // null = loading, -1.0 = load failed.
            var realBalance by remember { mutableStateOf<Double?>(null) }
            var totalEarned by remember { mutableStateOf(0.0) }
            var recent by remember { mutableStateOf<List<AirdropEvent>>(emptyList()) }
            var loadFailed by remember { mutableStateOf(false) }
            // -1 count = not loaded / failed.
            var inviteCount by remember { mutableStateOf(-1) }
            var inviteReward by remember { mutableStateOf(0.0) }
            // Keyed on Unit, so both loads run once per composition. State uses remember, not
            // saved state, so a recreated activity starts at loading and fetches again.
            LaunchedEffect(Unit) {
                // Any exception or null result sets loadFailed and a -1.0 balance, so the screen
                // leaves loading. The let block ends in an assignment, so run fires only when no
                // result came back.
                runCatching { proaiRepo.getAirdropBalance() }.getOrNull()?.let {
                    realBalance = it.balance
                    totalEarned = it.totalEarned
                    recent = it.recent
                } ?: run { loadFailed = true; realBalance = -1.0 }
                // Runs after the balance load even if that failed. An invite failure keeps the
                // count at -1 and leaves loadFailed untouched.
                runCatching { proaiRepo.getInviteStats() }.getOrNull()?.let {
                    inviteCount = it.totalInvited
                    inviteReward = it.totalRewardEarned
                }
            }

            RewardsCenterScreen(
                realBalance,
                totalEarned,
                recent,
                loadFailed,
                inviteCount,
                inviteReward,
                { finish() },
                { humanId ->
                    startActivity(
                        Intent(this@RewardsCenterActivity, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                    )
                },
            )
        }
    }
}
