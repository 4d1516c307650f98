/*
 * Checks the indicator functions on short series whose results can be worked by hand, with null
 * marking each position before an indicator has enough data, and checks the helpers that turn
 * chart values into canvas y positions.
 */
package org.callavia.phoneos.exchange.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TechnicalIndicatorsTest {

    /**
     * Element by element: a null expected value needs a null result, anything else must match
     * within 1e-9.
     */
    private fun assertSeries(expected: List<Double?>, actual: List<Double?>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> if (e == null) assertNull(a) else assertEquals(e, a!!, 1e-9) }
    }

    @Test
    fun movingAveragesAndRsiStartAfterTheirPeriod() {
        assertSeries(listOf(null, 1.5, 2.5, 3.5), TechnicalIndicators.sma(listOf(1.0, 2.0, 3.0, 4.0), 2))
        // Seeded with SMA(1, 2, 3) = 2, then k = 0.5.
        assertSeries(listOf(null, null, 2.0, 3.0, 4.0), TechnicalIndicators.ema(listOf(1.0, 2.0, 3.0, 4.0, 5.0), 3))
        // Gains only -> 100; then Wilder smoothing: gain 0.5 / loss 0.5 -> 50, gain 0.75 / loss 0.25 -> 75.
        assertSeries(listOf(null, null, 100.0, 50.0, 75.0), TechnicalIndicators.rsi(listOf(1.0, 2.0, 3.0, 2.0, 3.0), 2))
    }

    @Test
    fun bollingerUsesPopulationDeviation() {
        // Mean 5, squared deviations sum to 32, 32 / 8 = 4, deviation 2, so the bands are 5 ± 2·2;
        // dividing by 7 would give other bands.
        val b = TechnicalIndicators.bollinger(listOf(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0), 8, 2.0)
        assertNull(b.middle[6])
        assertEquals(5.0, b.middle[7]!!, 1e-9)
        assertEquals(9.0, b.upper[7]!!, 1e-9)
        assertEquals(1.0, b.lower[7]!!, 1e-9)
    }

    @Test
    fun macdOfALinearSeriesIsTheEmaLagGap() {
        // On a line, EMA(n) lags by (n - 1) / 2: EMA12 - EMA26 = 12.5 - 5.5 = 7, and its EMA9 is 7 too.
        val m = TechnicalIndicators.macd((0 until 40).map { it.toDouble() })
        // EMA26 first exists at index 25, so MACD does too; its nine-point signal first exists at
        // 25 + 8 = 33.
        assertNull(m.macd[24])
        assertEquals(7.0, m.macd[25]!!, 1e-9)
        assertNull(m.signal[32])
        assertEquals(7.0, m.signal[33]!!, 1e-9)
        assertNull(m.histogram[32])
        assertEquals(0.0, m.histogram[39]!!, 1e-9)
    }

    @Test
    fun chartScalesMapValuesToCanvasY() {
        // Range 10..30 on a 100 px chart: top is 30, bottom is 10.
        assertEquals(0f, priceToY(100f, 10.0, 20.0, 30.0), 1e-4f)
        // Bottom 10, range 20: a value of 20 is halfway, 50 px on a 100 px chart, and 10 is the
        // bottom at 100.
        assertEquals(50f, PriceToY3(100f, 10.0, 20.0)(20.0), 1e-4f)
        assertEquals(100f, MacdValToY2(100f, 10.0, 20.0)(10.0), 1e-4f)
        // RSI runs 0 to 100 on a 60 px chart: 70 sits at 60 × (1 − 0.7) = 18, and 0 at the bottom,
        // 60.
        assertEquals(18f, RsiValToY1(60f)(70.0), 1e-4f)
        assertEquals(60f, rsiValToY(60f, 0.0), 1e-4f)
    }
}
