/*
 * Composes the shared dex widgets in one Column and checks the text they render. A helper builds
 * brokers that differ only in name and online state, so each avatar can be told apart by its name.
 * Chain chips are given a string, an Int and a Long id; an offline and an online avatar sit side
 * by side; an ask-side book has two levels. The two canvas widgets have no text and are only
 * required to compose.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.dex.data.DigitalHumanBroker
import org.callavia.phoneos.dex.data.OrderbookLevel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DexWidgetsTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Only name and online vary; aum 12,345,678 is what renders as ¥12.3M.
     */
    private fun human(name: String, online: Boolean) = DigitalHumanBroker(
        id = name, name = name, role = "broker", tag = "Quant", roi30d = 0.1, sharpe = 1.0,
        aum = 12_345_678, followers = 1, fee = "1%", bio = "", online = online, color = Color.Red,
        builderAddress = "", vaultIds = emptyList(),
    )

    @Test
    fun widgetsShowChainAvatarAndBookTexts() {
        compose.setContent {
            Column {
                // The chips are built from a string name, a known numeric id and an unknown Long
                // id; the unknown one shows its own number.
                ChainChip("eth")
                ChainChip(8004, mini = true)
                ChainChip(142857L)
                DigitalHumanAvatar(human("Ava", online = false))
                // The online circle avatar shows neither a name nor an OFFLINE badge.
                DigitalHumanAvatar(human("Bo", online = true), size = 48.dp, shape = "circle")
                // The third field of each level is cumulative: 0.25, then 0.25 plus 1.5 gives
                // 1.75.
                OrderbookSide(listOf(OrderbookLevel(101.5, 0.25, 0.25), OrderbookLevel(101.0, 1.5, 1.75)), side = "ask")
                // Canvas only, nothing to read: these must at least compose and draw.
                KLineChart(width = 200.dp, height = 120.dp)
                Sparkline(seed = 3)
            }
        }

        // Prices are shown as given, and sizes and totals with three decimals.
        listOf("ETH", "RYD", "142857", "Ava", "Quant · AUM ¥12.3M", "OFFLINE", "101.5", "1.500", "1.750").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // A single OFFLINE badge confirms the online avatar has none.
        compose.onAllNodesWithText("OFFLINE").assertCountEquals(1)
        compose.onNodeWithText("Bo").assertDoesNotExist()
    }
}
