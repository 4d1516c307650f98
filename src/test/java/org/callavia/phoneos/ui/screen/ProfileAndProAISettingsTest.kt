package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.proai.KEY_CONFIRM_TRADES
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.SttRecorder
import org.callavia.phoneos.exchange.proai.TtsPlayer
import org.callavia.phoneos.exchange.proai.proaiPrefs
import org.callavia.phoneos.exchange.ui.until
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAndProAISettingsTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun profileChatStartsWithThePrefixedUserId() {
        var started: String? = null
        compose.setContent { UserProfileScreen(userAddress = "0xabc123def456", onBack = {}, onStartChat = { started = it }) }

        compose.onAllNodesWithText(compose.activity.getString(R.string.start_chat)).onFirst().performScrollTo().performClick()
        assertEquals("pgold_0xabc123def456", started)
    }

    @Test
    fun confirmTradesToggleReachesTheViewModel() {
        val rig = ExchangeTestRig()
        try {
            // The settings store is process-wide, so an earlier test may have left this key set either way.
            runBlocking { rig.context.proaiPrefs.edit { it[KEY_CONFIRM_TRADES] = false } }
            val voice = ExchangeNetworkModule.provideVoiceOkHttp(rig.toServer, rig.authManager)
            val vm = ProAIChatViewModel(
                rig.context,
                ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager),
                rig.repository, SttRecorder(rig.context, voice), TtsPlayer(rig.context, voice), rig.api,
            )
            compose.setContent { ProAISettingsScreen(onBack = {}, viewModel = vm) }
            compose.waitUntil(5_000) { !vm.confirmTrades.value }

            val label = compose.activity.getString(R.string.proai_settings_confirm_before_order)
            // The switch sits beside its label in the row.
            compose.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()
            compose.waitUntil(5_000) { vm.confirmTrades.value }
            // The store is one per process and runs the write's change on the main looper: unless the write ends in this
            // test, a later test's reset of the looper drops it, and the store takes no write after it.
            until("the setting to be stored") { runBlocking { rig.context.proaiPrefs.data.first() }[KEY_CONFIRM_TRADES] == true }
        } finally {
            rig.shutdown()
        }
    }
}
