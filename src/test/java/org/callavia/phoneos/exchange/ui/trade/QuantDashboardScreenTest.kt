package org.callavia.phoneos.exchange.ui.trade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardScreen
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel
import org.callavia.phoneos.exchange.ui.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuantDashboardScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig().apply { authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() = rig.shutdown()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The tool call named [name]; the main looper runs while it is waited for (the view model starts it there). */
    private fun toolCall(name: String): JsonObject {
        until(name) { rig.requests.any { it.requestUrl!!.encodedPath == CALL && it.body.clone().readUtf8().contains("\"$name\"") } }
        return generateSequence { rig.take(CALL).body.readUtf8() }
            .map { JsonParser.parseString(it).asJsonObject }.first { it["name"].asString == name }
    }

    /** XT-5: a strategy type starts on the picked pair with the SHKD amount; the running strategy is stopped. */
    @Test
    fun strategyStartsOnThePickedPairAndStops() {
        rig.on("GET", "/prozuul/aiChat/quant/health", """{"status":"ok","supported_symbols":["SO/SHKD","SP/SHKD"]}""")
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SHKD","available":300.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"SHKD"}]}""")
        // One answer serves every tool: a running status, a started id, a stop acknowledgement.
        rig.on("POST", CALL,
            """{"status":"running","strategy_id":"abcdef123456","strategy_type":"balanced","total_trades":7,"total_pnl":1.5,"symbol":"SO/SHKD"}""")
        val vm = QuantDashboardViewModel(compose.activity.applicationContext, rig.repository, rig.authManager)
        compose.setContent { QuantDashboardScreen(viewModel = vm) }

        waitFor("SP/SHKD")
        // The start checks the amount against the SHKD balance, which loads on its own.
        waitFor("300.00")
        // The pair chips come before the running strategy card, which names its pair too.
        compose.onAllNodesWithText("SO/SHKD")[0].performClick()
        // The running strategy is named too; the strategy type cards come last.
        compose.onAllNodesWithText("Balanced").onLast().performScrollTo().performClick()
        compose.onNodeWithText("with 100 SHKD", substring = true).performScrollTo().performClick()
        val args = toolCall("quant_start_strategy")["arguments"].asJsonObject
        assertEquals("SO/SHKD", args["symbol"].asString)
        assertEquals("balanced", args["strategy_type"].asString)
        assertEquals(100.0, args["investment_amount"].asDouble, 0.0)
        assertEquals(77L, args["user_id"].asLong)
        waitFor("Strategy ef123456 started on SO/SHKD.")

        // The running strategy's card, with its Stop, comes with the status the start reloads.
        waitFor("Stop")
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        assertEquals("SO/SHKD", toolCall("quant_stop_strategy")["arguments"].asJsonObject["symbol"].asString)
        waitFor("Strategy stopped.")
    }

    private companion object {
        const val CALL = "/prozuul/aiChat/quant/api/call"
    }
}
