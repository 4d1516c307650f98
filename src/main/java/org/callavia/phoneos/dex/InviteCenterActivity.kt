package org.callavia.phoneos.dex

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
 * 邀请中心。
 * 总邀请人数 + 收益来自 [ProAIChatRepository.getInviteStats]。
 */
@AndroidEntryPoint
class InviteCenterActivity : ComponentActivity() {
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // 邀请人数在加载完成前为 null，请求失败时记为 0；收益默认 0.0。
            val totalInvited = remember { mutableStateOf<Int?>(null) }
            val totalReward = remember { mutableStateOf(0.0) }

            // Unit key runs this once when the content enters composition, not again on
            // recomposition.
            LaunchedEffect(Unit) {
                // runCatching turns any exception from getInviteStats into null, so a failed
                // request is handled like empty stats instead of crashing.
                val s = runCatching { proaiRepo.getInviteStats() }.getOrNull()
                if (s != null) {
                    totalInvited.value = s.totalInvited
                    totalReward.value = s.totalRewardEarned
                } else {
                    // On failure only the count becomes 0, so the screen leaves its loading state
                    // while the reward keeps 0.0.
                    totalInvited.value = 0
                }
            }

            InviteCenterScreen(
                totalInvited = totalInvited.value,
                rewardEarned = totalReward.value,
                onBack = { finish() },
            )
        }
    }
}
