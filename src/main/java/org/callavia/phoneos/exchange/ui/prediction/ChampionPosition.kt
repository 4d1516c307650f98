package org.callavia.phoneos.exchange.ui.prediction

// ─── Champion position ───────────────────────────────────────────────────────
//
// Trader's holding in one team of the champion pool. `pnl` is nullable,
// while `unrealizedPnl` is always present.
data class ChampionPosition(
    val id: Long,
    val teamId: Long,
    val teamCode: String,
    val teamName: String,
    val flag: String,
    val stake: Double,
    val avgImpliedPrice: Double,
    val currentOdds: Double,
    val currentValue: Double,
    val unrealizedPnl: Double,
    val status: String,
    val pnl: Double?
)
