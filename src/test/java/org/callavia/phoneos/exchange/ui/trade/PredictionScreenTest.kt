/*
 * Renders the prediction market screen on stubbed round, bet history and bet endpoints. It places
 * an UP bet of 50 on the current TCO/SHKD round and checks that request. It then switches to the
 * Bitcoin market and checks that this market's round is requested. The round's start and end times
 * are built from the current clock, so the round is in progress when the screen opens.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ui.prediction.EnhancedPredictionScreen
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PredictionScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    /**
     * Uses a substring match, so text that is part of a longer label still counts. The wait fails
     * after five seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-2: the current round shows with the user's bets; an UP bet goes to the round and is confirmed. */
    @Test
    fun roundLoadsAndAnUpBetIsPlaced() {
        // The round started one minute ago and ends ten minutes from now, so it stays open for the
        // whole test.
        val now = System.currentTimeMillis()
        rig.on("GET", "/prozuul/aiChat/prediction/round/current/TCO/SHKD",
            """{"roundId":"r1","symbol":"TCO/SHKD","label":"TCO","startTime":${now - 60_000},"endTime":${now + 600_000},"targetPrice":1.5,"currentPrice":1.6,"upOdds":60,"downOdds":40,"totalVolume":1000}""")
        // One earlier bet of 10 has won with a payout of 16. The screen later shows it as "+16
        // SHKD" and "Settled".
        rig.on("GET", "/prozuul/aiChat/prediction/bets/TCO/SHKD", """{"bets":[{"betId":"b1","symbol":"TCO/SHKD","isUp":true,"amount":10,"status":"won","payout":16}]}""")
        rig.on("POST", "/prozuul/aiChat/prediction/bet", """{"betId":"b2","upOdds":55,"downOdds":45}""")
        // The Bitcoin round answers with "ok" set to false. The test only checks that this request
        // is made, not what the screen shows for it.
        rig.on("GET", "/prozuul/aiChat/prediction/round/current/BTC/SUSD", """{"ok":false}""")
        val vm = PredictionMarketViewModel(rig.repository, rig.authManager)
        compose.setContent { EnhancedPredictionScreen(viewModel = vm) }

        waitFor("TCO Up or Down")
        // The list is lazy: rows below the fold are reached by scrolling the outer list.
        val list = compose.onAllNodes(hasScrollToNodeAction())[0]
        list.performScrollToNode(hasText("Up"))
        compose.onNodeWithText("Up").performClick()
        list.performScrollToNode(hasText("50"))
        compose.onNodeWithText("50").performClick()
        // The button text joins the picked amount, 50, with SHKD, the quote coin of TCO/SHKD.
        list.performScrollToNode(hasText("Confirm Bet: 50 SHKD"))
        compose.onNodeWithText("Confirm Bet: 50 SHKD").performClick()
        val bet = JsonParser.parseString(rig.take("/prozuul/aiChat/prediction/bet").body.readUtf8()).asJsonObject
        assertEquals("r1", bet["roundId"].asString)
        assertTrue(bet["isUp"].asBoolean)
        assertEquals(50.0, bet["amount"].asDouble, 0.0)
        // 77 is the user id saved with the tokens, so the bet must be sent for that user.
        assertEquals(77L, bet["userId"].asLong)
        list.performScrollToNode(hasText("+16 SHKD"))
        compose.onNodeWithText("Settled").assertExists()

        // Another market's chip loads that market's round.
        list.performScrollToNode(hasText("Bitcoin"))
        compose.onNodeWithText("Bitcoin").performClick()
        // take passes only once the Bitcoin round has been requested, which shows that the chip
        // started a load.
        rig.take("/prozuul/aiChat/prediction/round/current/BTC/SUSD")
    }
}
