package org.callavia.phoneos.exchange.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PredictionMarketTest {

    @Test
    fun roundAndSlotsFollowTheClock() {
        // Read both within one quarter hour: again if the clock crossed a boundary in between.
        var now: Long
        var round: PredictionRound
        var slots: List<Long>
        do {
            now = System.currentTimeMillis()
            round = currentPredictionRound("TCO/USDT", "TCO", 2.5)
            slots = generate15MinSlots(6)
        } while (System.currentTimeMillis() >= round.endTime)

        assertEquals(15 * 60_000L, round.endTime - round.startTime)
        assertTrue(round.startTime <= now && now < round.endTime)
        assertEquals(2.5, round.targetPrice, 0.0)
        assertEquals(50.0, round.upPrice, 0.0)

        assertEquals(6, slots.size)
        assertTrue(slots.zipWithNext().all { (a, b) -> b - a == 15 * 60_000L })
        // Two past slots, then the current quarter hour.
        assertEquals(round.startTime, slots[2])
    }
}
