/*
 * Renders each exchange widget on its own in a bare ComponentActivity and checks it through
 * semantics: the text it shows, whether buttons are enabled, and the values its callbacks receive.
 * Inputs the widgets take as parameters are held in mutableStateOf variables, so a test can change
 * one partway through and the next assertion sees the recomposed tree. The video card is tested
 * through Robolectric's ShadowVideoView, whose listeners the test fires by hand inside runOnIdle.
 */
package org.callavia.phoneos.exchange.ui.components

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.core.view.allViews
import org.callavia.phoneos.exchange.model.KlineData
import org.callavia.phoneos.exchange.model.OrderBookData
import org.callavia.phoneos.exchange.model.OrderBookLevel
import org.callavia.phoneos.exchange.model.SymbolConfig
import org.callavia.phoneos.testing.textColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ExchangeWidgetsTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun candlestickTabsReportTheIntervalAndSwitchTheIndicator() {
        // Thirty one-minute candles rising by 1 each: the last close is 101 + 29 = 130, and every
        // volume is 1,500, which is where C:130.00 and V:1.5K come from.
        val klines = (0 until 30).map { KlineData(it * 60_000L, 100.0 + it, 102.0 + it, 99.0 + it, 101.0 + it, 1_500.0) }
        val picked = mutableListOf<String>()
        var tabs by mutableStateOf(true)
        compose.setContent {
            ComposeCandlestickChart(klines, Modifier.size(360.dp, 400.dp), onIntervalChange = { picked += it }, showTimeframeTabs = tabs)
        }

        compose.onNodeWithText("1h").performClick()
        compose.onNodeWithText("1W").performClick()
        // The tab labels are not the reported values: 1h reports "60min" and 1W reports "1week".
        assertEquals(listOf("60min", "1week"), picked)
        compose.onNodeWithText("C:130.00").assertExists()
        compose.onNodeWithText("V:1.5K").assertExists()

        // MA is the indicator selected at start, so its text colour serves as the reference for
        // the active one.
        val active = compose.onNodeWithText("MA").textColor()
        assertNotEquals(active, compose.onNodeWithText("RSI").textColor())
        compose.onNodeWithText("RSI").performClick()
        assertEquals(active, compose.onNodeWithText("RSI").textColor())
        assertNotEquals(active, compose.onNodeWithText("MA").textColor())

        // tabs is read inside setContent, so flipping it recomposes the chart without the
        // timeframe row.
        tabs = false
        compose.onNodeWithText("1h").assertDoesNotExist()
    }

    @Test
    fun lineChartShowsChangeAgainstTheFirstPoint() {
        var points by mutableStateOf(listOf(PricePoint(0, 200.0)))
        compose.setContent { RealtimeLineChart(points, Modifier.size(300.dp, 200.dp)) }

        // A single point is not enough to draw, so the placeholder text shows.
        compose.onNodeWithText("Loading real-time data…").assertExists()
        points = listOf(PricePoint(0, 200.0), PricePoint(60_000, 150.0), PricePoint(120_000, 190.0))
        // The change is against the first point, not the previous one: (190 − 200) / 200 = −5.00%.
        compose.onNodeWithText("190.00  -5.00%").assertExists()
        points = listOf(PricePoint(0, 0.0), PricePoint(60_000, 2.0))
        // A first point of 0 gives +0.00% instead of dividing by zero.
        compose.onNodeWithText("2.0000  +0.00%").assertExists()
    }

    @Test
    fun predictionBetsTheChosenDirectionAndAmountThenResets() {
        val round = currentPredictionRound("TCO/USDT", "TCO", 2.5)
        val bets = mutableListOf<Pair<Boolean, Double>>()
        compose.setContent { PredictionMarket(round, onPlaceBet = { up, amount -> bets += up to amount }, maxBalance = 42.7) }

        compose.onNodeWithText("Trade").performClick()
        compose.onNodeWithText("+5").performClick()
        compose.onNodeWithText("+10").performClick()
        // Picking Down before entering the amount; the 15 comes from +5 then +10.
        compose.onNodeWithText("Down 50 SHKD").performClick()
        compose.onNodeWithText("Trade 15 SHKD").performClick()
        // After a bet the panel resets to its Trade button.
        compose.onNodeWithText("Trade").assertExists()
        compose.onNodeWithText("Max").performClick()
        // Max fills in the 42.7 balance; the label shows 42 but the bet below carries 42.7, and it
        // is down again without a second pick.
        compose.onNodeWithText("Trade 42 SHKD").performClick()
        assertEquals(listOf(false to 15.0, false to 42.7), bets)
    }

    @Test
    fun orderBookHandsTheTappedRowsPrice() {
        val book = OrderBookData(
            buy = listOf(OrderBookLevel(99.5, 2.0, 2.0), OrderBookLevel(99.0, 1.0, 3.0)),
            sell = listOf(OrderBookLevel(100.25, 1.0, 1.0)),
        )
        val prices = mutableListOf<Double>()
        compose.setContent { OrderBookComposable(book, onPriceClick = { prices += it }) }

        // One sell row and the second buy row; 99.0 displays as 99.00.
        compose.onNodeWithText("100.25").performClick()
        compose.onNodeWithText("99.00").performClick()
        // Best sell minus best buy: 100.25 − 99.5 = 0.75.
        compose.onNodeWithText("Spread 0.75").assertExists()
        assertEquals(listOf(100.25, 99.0), prices)
    }

    @Test
    fun pairSheetFiltersBySymbolBaseOrNameAndReportsThePick() {
        // "tesla" appears in no symbol string, so TSLA/USDT has to match it some other way;
        // XBT-USD can only match "btc" through its baseCoin.
        val pairs = listOf(SymbolConfig(symbol = "TSLA/USDT"), SymbolConfig(symbol = "AAPL/USDT"), SymbolConfig(symbol = "XBT-USD", baseCoin = "BTC"))
        var chosen: SymbolConfig? = null
        compose.setContent { PairSelectorBottomSheet(pairs, "AAPL/USDT", onSelect = { chosen = it }, onDismiss = {}) }
        val search = compose.onNode(hasSetTextAction())

        search.performTextInput("tesla")
        compose.onNodeWithText("TSLA/USDT").assertExists()
        compose.onNodeWithText("AAPL/USDT").assertDoesNotExist()
        // Cleared first, since performTextInput adds to the text already in the field.
        search.performTextClearance()
        search.performTextInput("btc")
        compose.onNodeWithText("TSLA/USDT").assertDoesNotExist()
        compose.onNodeWithText("XBT-USD").performClick()
        assertEquals("XBT-USD", chosen?.symbol)
    }

    @Test
    fun spotSubmitIsEnabledOnlyForAPositiveOrder() {
        var price by mutableStateOf("")
        var amount by mutableStateOf("")
        var market by mutableStateOf(false)
        var submits = 0
        compose.setContent {
            // The change callbacks write back into the hoisted state, so the form sees its own
            // edits as a real caller would.
            SpotTradeForm(
                isBuy = true, price = price, amount = amount, availableBalance = 1_000.0,
                baseSymbol = "TSLA", quoteSymbol = "USDT", priceDecimals = 2, volumeDecimals = 4,
                isMarketOrder = market, onPriceChange = { price = it }, onAmountChange = { amount = it },
                onOrderTypeChange = { market = it }, onSubmit = { submits++ },
            )
        }
        val submit = compose.onNodeWithText("Buy TSLA")

        submit.assertIsNotEnabled()
        compose.onNodeWithText("50%").performClick()
        assertEquals("500.0000", amount) // no price yet: half the balance as the amount
        submit.assertIsNotEnabled()
        // A price with a letter in it is refused outright: no partial "20" is kept.
        compose.onNode(hasSetTextAction() and hasText("Price", substring = true)).performTextInput("2x0")
        assertEquals("", price)
        price = "20"
        // Total is 500 × 20 = 10000, shown with the two price decimals and the quote symbol.
        compose.onNodeWithText("10000.00 USDT").assertExists()
        submit.assertIsEnabled().performClick()
        // A zero price disables a limit order; switching to Market enables submit again without a
        // price.
        price = "0"
        submit.assertIsNotEnabled()
        compose.onNodeWithText("Market").performClick()
        submit.assertIsEnabled().performClick()
        assertEquals(2, submits)
    }

    @Test
    fun videoCardLoadsAndATapOnTheErrorRetries() {
        compose.setContent { VideoCard("https://video.example/intro.mp4", title = "Intro") }
        val spinner = compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        // The card hosts a platform VideoView; the test finds the only one in the window and takes
        // its shadow to fire its listeners.
        val video = shadowOf(compose.activity.window.decorView.allViews.filterIsInstance<VideoView>().single())

        spinner.assertExists()
        assertEquals("https://video.example/intro.mp4", video.videoURIString)
        // The error listener is called on the main thread once composition is idle; the spinner
        // must then give way to the retry text.
        compose.runOnIdle { video.onErrorListener.onError(null, 1, 0) }
        spinner.assertDoesNotExist()
        compose.onNodeWithText("Tap to retry").performClick()
        spinner.assertExists()

        // Preparing hides the spinner and must start playback, which the shadow records as START.
        compose.runOnIdle { video.onPreparedListener.onPrepared(MediaPlayer()) }
        spinner.assertDoesNotExist()
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Completion brings up a Play button, and tapping it removes it again.
        compose.runOnIdle { video.onCompletionListener.onCompletion(null) }
        compose.onNodeWithContentDescription("Play").performClick().assertDoesNotExist()
    }

}
