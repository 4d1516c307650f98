/*
 * Exercises DexLogic's pure helpers at their boundaries: negative and zero inputs, empty lists,
 * values past the top of a range, and totals of zero that would otherwise be divided by.
 */
package org.callavia.phoneos.dex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the dex screens' numbers, at their edges. */
class DexLogicTest {

    @Test
    fun rewardsTiersAndShares() {
        // Day 0 pays nothing; days 7 and 14 both pay 100, while days 8 and 11 pay 30.
        assertEquals(listOf(0, 10, 100, 30, 30, 100), listOf(0, 1, 7, 8, 11, 14).map(DexLogic::checkinReward))
        // 240 is the sum of the rewards for days 1 through 7.
        assertEquals(240, DexLogic.checkinCumulative(7))
        // A negative count still falls in the lowest tier.
        assertEquals(listOf("青铜", "白银", "黄金", "王者"), listOf(-4, 3, 12, 100).map(DexLogic::inviteTier))
        // Past the top tier nothing is left to reach, so 150 gives 0.
        assertEquals(listOf(3, 7, 0), listOf(0, 3, 150).map(DexLogic::invitesToNextTier))
        // A contribution larger than the reported total takes at most the whole pool.
        assertEquals(100.0, DexLogic.campaignShare(100.0, 80.0, 40.0), 0.0)
        assertEquals(0.0, DexLogic.campaignShare(100.0, 5.0, 0.0), 0.0)
        // The result is truncated and clamped: 2 of 3 gives 66, not 67, -1 gives 0 and 9 of 3 caps
        // at 100.
        assertEquals(listOf(0, 66, 100), listOf(-1.0 to 3.0, 2.0 to 3.0, 9.0 to 3.0).map { DexLogic.progressPct(it.first, it.second) })
        assertEquals(0, DexLogic.progressPct(1.0, 0.0))
        assertEquals(listOf(1.0, 2.0, 3.0), listOf(0, 6, 20).map(DexLogic::teamBonusMultiplier))
        assertTrue(DexLogic.teamGoalReached(0, 0))
        assertFalse(DexLogic.achievementUnlocked(2, 3))
    }

    @Test
    fun wheelAndFormats() {
        // Weights 1 and 3 split the wheel into a quarter and three quarters, so 0.5 lands in the
        // second slice.
        assertEquals(1, DexLogic.wheelPrizeIndex(0.5, listOf(1, 3)))
        // A zero weight never wins; a fraction of 1 or more stays on the last slice; no weight gives 0.
        assertEquals(2, DexLogic.wheelPrizeIndex(0.2, listOf(1, 0, 4)))
        assertEquals(2, DexLogic.wheelPrizeIndex(1.5, listOf(1, 1, 1)))
        assertEquals(0, DexLogic.wheelPrizeIndex(0.7, listOf(0, -2)))
        // 90,061 seconds is 86,400 plus 3,661: one day, 1 hour, 1 minute, 1 second.
        assertEquals("1天 01:01:01", DexLogic.countdownText(90_061))
        assertEquals("00:00:00", DexLogic.countdownText(-5))
        // Thousands become K and millions M with one decimal, values under 1,000 stay whole, and
        // the sign is kept.
        assertEquals(listOf("-\$2K", "\$1.5M", "\$999"), listOf(-2_000L, 1_500_000L, 999L).map(DexLogic::fmtAum))
        assertEquals("跌破 \$12.50", DexLogic.alertCond("below", 12.5))
        assertEquals("突破 \$70000", DexLogic.alertCond("above", 70_000.0))
        // 2 of a total of 3 truncates to 66; an empty list gives 0.
        assertEquals(listOf(66, 0), listOf(listOf(2.0, 1.0), emptyList()).map(DexLogic::concentrationPct))
        // A more concentrated portfolio scores lower.
        assertEquals(listOf(55, 68, 78, 88), listOf(80, 60, 45, 10).map(DexLogic::healthScore))
        // Matching ignores case, an empty value gives 自定义, and an unknown value is passed through
        // unchanged.
        assertEquals(listOf("每周", "自定义", "biweekly"), listOf("WEEKLY", "", "biweekly").map(DexLogic::frequencyLabel))
        assertEquals(0.0, DexLogic.dcaAvgPerBuy(100.0, 0), 0.0)
    }
}
