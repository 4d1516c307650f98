package org.callavia.phoneos.exchange.ui.components

import kotlin.math.sqrt

/**
 * Chart indicators over a list of closes. Each result has one entry per input value and is null
 * where too few values precede it.
 */
object TechnicalIndicators {

    data class Bollinger(val upper: List<Double?>, val middle: List<Double?>, val lower: List<Double?>)

    data class Macd(val macd: List<Double?>, val signal: List<Double?>, val histogram: List<Double?>)

    /**
     * Mean of the last period values. Example: [1, 2, 3, 4] with period 2 gives [null, 1.5, 2.5, 3.5].
     */
    fun sma(values: List<Double>, period: Int): List<Double?> =
        values.indices.map { i -> if (i < period - 1) null else values.subList(i - period + 1, i + 1).average() }

    /**
     * Seeded with the SMA of the first period values, then prev + (v - prev) * 2 / (period + 1).
     */
    fun ema(values: List<Double>, period: Int): List<Double?> {
        val out = MutableList<Double?>(values.size) { null }
        if (period <= 0 || values.size < period) return out
        val k = 2.0 / (period + 1)
        var prev = values.subList(0, period).average()
        out[period - 1] = prev
        for (i in period until values.size) {
            prev += (values[i] - prev) * k
            out[i] = prev
        }
        return out
    }

    /**
     * Wilder's RSI, 0..100. The first value stands at index period; no losses at all give 100.
     */
    fun rsi(values: List<Double>, period: Int = 14): List<Double?> {
        val out = MutableList<Double?>(values.size) { null }
        if (period <= 0 || values.size <= period) return out
        var gain = 0.0
        var loss = 0.0
        for (i in 1..period) {
            val d = values[i] - values[i - 1]
            if (d > 0) gain += d else loss -= d
        }
        gain /= period
        loss /= period
        for (i in period until values.size) {
            if (i > period) {
                val d = values[i] - values[i - 1]
                gain = (gain * (period - 1) + maxOf(d, 0.0)) / period
                loss = (loss * (period - 1) + maxOf(-d, 0.0)) / period
            }
            out[i] = if (loss == 0.0) 100.0 else 100 - 100 / (1 + gain / loss)
        }
        return out
    }

    /**
     * Middle is the SMA; upper and lower lie k population standard deviations of the same window
     * above and below it.
     */
    fun bollinger(values: List<Double>, period: Int, k: Double): Bollinger {
        val middle = sma(values, period)
        val dev = values.indices.map { i ->
            middle[i]?.let { m -> sqrt(values.subList(i - period + 1, i + 1).sumOf { (it - m) * (it - m) } / period) }
        }
        return Bollinger(
            upper = middle.indices.map { i -> middle[i]?.let { it + k * dev[i]!! } },
            middle = middle,
            lower = middle.indices.map { i -> middle[i]?.let { it - k * dev[i]!! } },
        )
    }

    /**
     * MACD line EMA12 - EMA26, signal the EMA9 of that line, histogram their difference.
     */
    fun macd(values: List<Double>): Macd {
        val fast = ema(values, 12)
        val slow = ema(values, 26)
        val line = values.indices.map { i -> fast[i]?.let { f -> slow[i]?.let { f - it } } }
        val first = line.indexOfFirst { it != null }
        val signal = if (first < 0) List(values.size) { null }
        else List<Double?>(first) { null } + ema(line.subList(first, line.size).map { it!! }, 9)
        val histogram = line.indices.map { i -> line[i]?.let { m -> signal[i]?.let { m - it } } }
        return Macd(line, signal, histogram)
    }
}
