package org.callavia.phoneos.blockchain.domain.model

/**
 * Score tier with its minimum score
 */
enum class ScoreTier(val displayName: String, val minScore: Double) {
    /**
     * Listed from highest minScore to lowest, matching the thresholds in PoBScore.getTier.
     */
    ELITE("Elite", 90.0),
    ADVANCED("Advanced", 75.0),
    INTERMEDIATE("Intermediate", 50.0),
    BEGINNER("Beginner", 25.0),
    NOVICE("Novice", 0.0)
}
