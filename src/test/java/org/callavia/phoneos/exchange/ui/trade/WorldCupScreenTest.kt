/*
 * Renders the World Cup prediction screen with all hosts routed to the rig. The test opens the bet
 * sheet from a match outcome, sends the default 10 SHKD stake and checks the bet request, then
 * opens the champion tab. The waits for the odds, the payout and the balance make sure the sheet
 * has its data before confirm is pressed.
 */
package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.prediction.WorldCupPredictionScreen
import org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen keeps the whole bet sheet on screen.
@Config(qualifiers = "w400dp-h1000dp")
class WorldCupScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This rig is built with routeAllHosts = true; the other trade screen tests use the default.
     */
    private val rig = ExchangeTestRig(routeAllHosts = true).apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** XT-3: a match's outcome opens the bet sheet with the SHKD balance and net payout; the bet is sent; the champion grid lists teams. */
    @Test
    fun outcomeIsBetFromTheSheetAndChampionsList() {
        // Match 11 has three outcomes, and A_WIN at odds of 2.5 is the one the test bets on.
        rig.on("GET", "/prozuul/exAssetV3/worldcup/matches", ok("""[{"id":11,"stage":"group","status":"upcoming","kickoffAt":1781467200000,
            "teamA":{"name":"Brazil","flag":"B"},"teamB":{"name":"Japan","flag":"J"},
            "outcomes":[{"outcomeCode":"A_WIN","label":"Brazil win","odds":2.5},{"outcomeCode":"DRAW","label":"Draw","odds":3.2},{"outcomeCode":"B_WIN","label":"Japan win","odds":4.0}]}]"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SHKD","available":300.0}]"""))
        // The board lists one team at odds of 5.5, which the champion tab shows as 5.50x.
        rig.on("GET", "/prozuul/exAssetV3/worldcup/champion/board", ok("""{"status":"open","teams":[{"code":"BRA","name":"Brazil","flag":"B","odds":5.5,"teamId":3}]}"""))
        rig.on("POST", "/prozuul/exAssetV3/worldcup/1x2/bet", ok("{}"))
        val vm = WorldCupViewModel(rig.repository)
        compose.setContent { WorldCupPredictionScreen(vm) }

        waitFor("Brazil win")
        // Odds are shown with two decimals and an x, so 2.5 reads as 2.50x.
        waitFor("2.50x")
        compose.onNodeWithText("Brazil win").performClick()
        // Stake 10 at 2.5: 10 + 95% of the 15 profit.
        waitFor("24.25 SHKD")
        waitFor("300.00")
        // The stake defaults to 10: the button shows it with one decimal and the result line with
        // two.
        compose.onNodeWithText("Confirm bet of 10.0 SHKD").performClick()
        waitFor("Bet 10.00 SHKD")
        val bet = JsonParser.parseString(rig.take("/prozuul/exAssetV3/worldcup/1x2/bet").body.readUtf8()).asJsonObject
        assertEquals(11L, bet["matchId"].asLong)
        assertEquals("A_WIN", bet["outcomeCode"].asString)
        assertEquals(10.0, bet["amount"].asDouble, 0.0)

        // The champion grid loads from the board stub and is checked through its odds.
        compose.onNodeWithText("Champion").performClick()
        waitFor("5.50x")
    }
}
