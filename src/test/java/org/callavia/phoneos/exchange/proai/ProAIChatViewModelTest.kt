package org.callavia.phoneos.exchange.proai

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProAIChatViewModelTest {

    private val rig = ExchangeTestRig()
    private val voice = ExchangeNetworkModule.provideVoiceOkHttp(rig.toServer, rig.authManager)

    private fun viewModel() = ProAIChatViewModel(
        rig.context,
        ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager),
        rig.repository,
        SttRecorder(rig.context, voice),
        TtsPlayer(rig.context, voice),
        rig.api,
    )

    @After
    fun stop() = rig.shutdown()

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) error("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * X33: settings changed through one view model are stored in proai_settings and read back by
     * the next one; the tool count keeps its default when the health fetch fails (the fixed
     * https://api.example host has no setting and does not resolve in tests).
     */
    @Test
    fun changedSettingsPersistAndToolCountKeepsItsDefault() {
        val first = viewModel()
        first.toggleAutoSpeak()
        first.setConfirmTrades(false)
        first.setAiModel(AiModel.GEMINI)
        first.toggleVoiceMode()
        until("the settings to be stored") {
            runBlocking { rig.context.proaiPrefs.data.first() }.asMap().size == 4
        }
        assertEquals(false, runBlocking { rig.context.proaiPrefs.data.first() }[KEY_DEFAULT_VOICE_MODE])

        val second = viewModel()
        until("the second view model to load the settings") { second.aiModel.value == AiModel.GEMINI }
        assertFalse(second.autoSpeak.value)
        assertFalse(second.confirmTrades.value)

        until("the health fetch to fail") {
            ShadowLog.getLogsForTag("ProAIChatViewModel").any { it.msg.startsWith("fetchToolCount fallback") }
        }
        assertEquals(88, first.toolCount.value)
    }
}
