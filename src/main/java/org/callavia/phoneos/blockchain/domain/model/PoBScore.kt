package org.callavia.phoneos.blockchain.domain.model

import java.math.BigInteger

/**
 * PoB score with an overall value and per-dimension metrics
 */
data class PoBScore(
    val overallScore: Double,
    val uptimeScore: Double,
    val responseScore: Double,
    val validationScore: Double,
    val consistencyScore: Double,
    val lastUpdatedBlock: BigInteger,
    val rank: Int,
    val totalParticipants: Int
) {
    /**
     * Get tier based on the overall score
     */
    fun getTier(): ScoreTier {
        // Checked from the highest threshold down so the first match wins. These cut-offs repeat
        // ScoreTier.minScore and must stay equal to it. NaN and negative scores fall through to
        // NOVICE.
        return when {
            overallScore >= 90 -> ScoreTier.ELITE
            overallScore >= 75 -> ScoreTier.ADVANCED
            overallScore >= 50 -> ScoreTier.INTERMEDIATE
            overallScore >= 25 -> ScoreTier.BEGINNER
            else -> ScoreTier.NOVICE
        }
    }
}
