package org.callavia.phoneos.exchange.proai

import android.os.Looper
import kotlinx.coroutines.flow.first
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.callavia.phoneos.ui.screen.CancelConfirmationAction
import org.callavia.phoneos.ui.screen.ExecuteConfirmationAction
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
     * Settings changed through one view model are stored in proai_settings and read back by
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
            // The store is process-wide, so an earlier test may have left other keys in it.
            runBlocking { rig.context.proaiPrefs.data.first() }.asMap().size >= 4 &&
                runBlocking { rig.context.proaiPrefs.data.first() }[KEY_DEFAULT_VOICE_MODE] == false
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

    /**
     * A trading card from the history is confirmed as the UI does it: the confirmation id is
     * checked with the server, the spot buy goes to bbtradeBuy and the card turns into the result
     * text; cancelling another card only replaces it.
     */
    @Test
    fun confirmedTradingCardPlacesTheSpotOrderAndShowsTheResult() {
        rig.authManager.saveTokens("t", "r", 77)
        fun card(id: String) = """{"type":"trading_confirmation","confirmation_id":"$id","intent":{"action":"buy","symbol":"tco/shkd","quantity":1.5,"price_type":"market","estimated_price":2.0}}"""
        val history = listOf(card("c-1"), card("c-2")).mapIndexed { i, c ->
            mapOf("id" to i + 1, "role" to "assistant", "content" to c)
        }
        rig.on("GET", "/prozuul/aiChat/chat/history", ok(Gson().toJson(history)))
        rig.on("POST", "/prozuul/aiChat/trading/confirm", ok("""{"success":true}"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeBuy", ok("\"o-1\""))

        val vm = viewModel()
        until("the history cards") { vm.messages.value.count { it is ProAIUiMessage.Confirmation } == 2 }
        val (first, second) = vm.messages.value

        ExecuteConfirmationAction(first, vm)()
        CancelConfirmationAction(vm, second)()
        until("the order result") { vm.messages.value[0] is ProAIUiMessage.Assistant }

        val sent = JsonParser.parseString(rig.take("/prozuul/aiChat/trading/confirm").body.readUtf8()).asJsonObject
        assertEquals("c-1", sent["confirmation_id"].asString)
        rig.take("/prozuul/exOrderV3/orderManage/bbtradeBuy")
        val ctx = rig.context
        assertEquals(
            listOf(
                ProAIUiMessage.Assistant("h1", ctx.getString(R.string.proai_spot_filled_fmt, ctx.getString(R.string.proai_action_buy), "1.5", "TCO/SHKD")),
                ProAIUiMessage.Assistant("h2", ctx.getString(R.string.proai_cancelled)),
            ),
            vm.messages.value,
        )
    }
}
