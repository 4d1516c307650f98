package org.callavia.phoneos.social

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyTradingTest {
    /**
     * With no contract the book is kept in memory; a buy is priced on the curve at the supply before it
     * (Σi²/16000 plus 5 % fees), which is the price the trade reports; selling more than held is refused.
     */
    @Test
    fun keysTradeOnTheCurveInMemory() = runBlocking {
        val subject = "0xSubject90"
        val before = KeyTradingService.getBuyPrice(subject, 2)
        assertEquals(5 / 16000.0 * 1.05, before.total, 1e-12)

        val trade = KeyTradingService.buyKeys("0xbuyer90", subject, 2)!!
        assertEquals(before.total, trade.price, 1e-12)
        assertEquals((9 + 16) / 16000.0 * 1.05, KeyTradingService.getBuyPrice(subject, 2).total, 1e-12)
        assertEquals(2, KeyTradingService.getKeyBalance(subject, "0xBUYER90"))

        assertNull(KeyTradingService.sellKeys("0xbuyer90", subject, 3))
        val sold = KeyTradingService.sellKeys("0xbuyer90", subject, 1)!!
        assertEquals(KeyTradingService.TradeType.SELL, sold.type)
        assertEquals(1, KeyTradingService.getKeySupply(subject))
    }
}
