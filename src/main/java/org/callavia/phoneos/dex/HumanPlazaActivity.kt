package org.callavia.phoneos.dex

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
import org.callavia.phoneos.exchange.proai.AgentInfo
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * Human Plaza — Activity wrapper.
 * Launches HumanPlazaScreen.
 *
 * Reads agent info via ProAIChatRepository.
 */
@AndroidEntryPoint
class HumanPlazaActivity : ComponentActivity() {

    /**
     * Hilt sets this during super.onCreate; reading it before that throws.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Held across recompositions only; starts null, so the screen must handle a missing
            // agent.
            var myAgent by remember { mutableStateOf<AgentInfo?>(null) }

            // Load agent info; stays null on failure
            LaunchedEffect(Unit) {
                // Runs once per composition; a recreated activity loads again.
                myAgent = runCatching { proaiRepo.getAgentInfo() }.getOrNull()
            }

            HumanPlazaScreen(
                myAgent = myAgent,
                onBack = { finish() },
            )
        }
    }
}
