package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.exchange.proai.AgentInfo
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * 成就页. 纯 Compose: 先加载当前 agent 信息 (失败则为空), 加载结束后展示成就.
 */
@AndroidEntryPoint
class AchievementsActivity : Hilt_AchievementsActivity() {
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var agent by remember { mutableStateOf<AgentInfo?>(null) }
            var loaded by remember { mutableStateOf(false) }
            // Keyed on Unit, so the load runs once when the content first composes, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                agent = runCatching { proaiRepo.getAgentInfo() }.getOrNull()
                // Set even when the load failed, so the screen can tell "still loading" apart from
                // "loaded, no agent".
                loaded = true
            }
            AchievementsScreen(agent, loaded, onBack = { finish() })
        }
    }
}
