/*
 * Composes the dex tabs and their argument-driven screens directly and checks what each user
 * action hands on. Callbacks are recorded in order in local lists or counters. Activities a screen
 * starts on its own are read back from the Robolectric application shadow, one at a time. A
 * mutableStateOf index swaps tabs inside a single setContent. The trade test shares its text
 * fields across steps, so its order matters.
 */
package org.callavia.phoneos.dex

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.callavia.phoneos.dex.msg_renderer.DexCustomMessageDispatcher
import org.callavia.phoneos.dex.tabs.DigitalHumanHubScreen
import org.callavia.phoneos.dex.tabs.MarketScreen
import org.callavia.phoneos.dex.tabs.TradingScreen
import org.callavia.phoneos.dex.tabs.VaultScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dex tabs and the screens that take their data as arguments, shown as the app composes them. */
@Config(qualifiers = "w420dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class DexScreensTest {

    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Consumes the next recorded start and fails if there is none; the result is the simple class
     * name plus each extra read as a string.
     */
    private fun started(): Pair<String, Map<String, String?>> {
        val i = shadowOf(app).nextStartedActivity ?: error("nothing was started")
        return i.component!!.className.substringAfterLast('.') to (i.extras?.keySet()?.associateWith { i.getStringExtra(it) } ?: emptyMap())
    }

    /** The hub, market and vault tabs hand on the human, room and vault the user picks. */
    @Test
    fun tabsHandOnHumansRoomsAndVaults() {
        // Callbacks append here in the order they fire, which the final assertion compares
        // exactly.
        val calls = mutableListOf<String>()
        var tab by mutableStateOf(0)
        compose.setContent {
            when (tab) {
                0 -> DigitalHumanHubScreen(onSummon = { calls += "summon $it" }, onOpenVault = { calls += "vault $it" }, onOpenHumanDetail = { calls += "detail $it" })
                1 -> MarketScreen(onAskHuman = { h, s -> calls += "ask $h $s" }, onWatch = { calls += "watch" })
                else -> VaultScreen(onFollow = { calls += "follow $it" }, onOpenHuman = { calls += "human $it" })
            }
        }
        // The generic summon passes no human, so it records "summon null".
        click("召唤数字人")
        compose.onAllNodesWithText("小橙")[0].performClick()
        // The name 小美 appears more than once on the hub, so the second match is the one that
        // summons.
        compose.onAllNodesWithText("小美")[1].performClick()
        click("小橙·BTC 网格 v3")
        // The toolbox is started as an activity, not through a callback, so it adds nothing to
        // calls.
        click("数字金融工具箱")
        assertEquals("FinanceToolboxActivity" to emptyMap<String, String?>(), started())
        tab = 1
        // The first mic button asks xiaocheng about BTC-PERP.
        compose.onAllNodesWithText("🎙")[0].performClick()
        click("🔔")
        tab = 2
        click("跟单 何聪")
        assertEquals(
            listOf("summon null", "detail xiaocheng", "summon xiaomei", "vault xiaocheng-grid-v3", "ask xiaocheng BTC-PERP", "watch", "follow hecong-mm-perp"),
            calls,
        )
    }

    /** A tab shows its page; a long press on the tab row opens the showcase. */
    @Test
    fun tabSwitchesPageAndLongPressOpensShowcase() {
        // Shows the tab screen itself, with includeWallet = false, rather than a single tab.
        compose.setContent { ProbeDexTabScreen(includeWallet = false) }
        compose.onNodeWithText("召唤数字人").assertExists()
        click("行情")
        compose.onNodeWithText("召唤数字人").assertDoesNotExist()
        compose.onAllNodesWithText("🔔")[0].assertExists()
        // The left edge padding of the row, outside any tab.
        compose.onNodeWithText("行情").onParent().performTouchInput { longClick(Offset(4f, centerY)) }
        // The long press starts the showcase directly.
        assertEquals("DexShowcaseActivity" to emptyMap<String, String?>(), started())
    }

    /** A limit order waits among the open orders until cancelled; a market buy walks the asks into the history; adopt summons. */
    @Test
    fun tradeTabPlacesCancelsAndFillsOrders() {
        var adopted = 0
        compose.setContent { TradingScreen(onGoAdopt = { adopted++ }, embedded = true) }
        // This agrees with a best bid of 65189.50 and a best ask of 65190.00: their mean is
        // 65189.75, and 0.50 over that is about 0.08 bps.
        compose.onNodeWithText("Mid 65189.75 · Spread 0.08 bps").assertExists()
        compose.onNodeWithText("No open orders").assertExists()
        // The first two text fields, in composition order, are price and amount; later steps keep
        // reusing these handles.
        val (price, amount) = compose.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        price.performTextReplacement("65000")
        amount.performTextReplacement("0.5")
        // 65000 is below the best ask, so the order rests among the open orders until Cancel
        // removes it.
        click("Place buy limit")
        compose.onNodeWithText("Buy 0.5").assertExists()
        click("Cancel")
        compose.onNodeWithText("No open orders").assertExists()

        // Only the amount changes; a market buy ignores the price field.
        amount.performTextReplacement("0.1")
        click("Market buy")
        // 0.064 at 65190.00 and 0.036 at 65190.50 average 65190.18.
        compose.onNodeWithText("Buy 0.1000").assertExists()
        // Measured against the best ask, 0.18 over 65190 is about 0.00028%, shown as 0.0003%.
        compose.onNodeWithText("Price 65190.18").assertExists()
        compose.onNodeWithText("Price impact 0.0003% · Best route: ProbeDEX").assertExists()
        // The fill goes into the trade history, which is no longer empty.
        compose.onNodeWithText("No trades yet").assertDoesNotExist()
        click("领养一位数字交易员陪你做单")
        assertEquals(1, adopted)
    }

    /** A spin lands on the weighted prize for its seed, once; the dispatcher falls back for AI-IM and unknown types. */
    @Test
    fun wheelPrizeAndMessageFallbacks() {
        compose.setContent {
            androidx.compose.foundation.layout.Column {
                // A fixed seedFraction makes the prize predictable.
                LuckyWheelScreen(seedFraction = 0.5, onBack = {}, onTalk = {})
                DexCustomMessageDispatcher(205, null, "hello from ai")
                // Across the two dispatcher calls, exactly one unsupported-type label is expected.
                DexCustomMessageDispatcher(219, null)
            }
        }
        click("免费抽一次")
        compose.onNodeWithText("抽中 💰 50 积分! 明天再来").assertExists()
        // After a spin the free-spin button is gone, so a second spin is not offered.
        compose.onNodeWithText("免费抽一次").assertDoesNotExist()
        compose.onNodeWithText("hello from ai").assertExists()
        compose.onAllNodesWithText("不支持的消息类型", substring = true).assertCountEquals(1)
    }
}
