package org.callavia.phoneos.dex.data

/** Builder fee-leaderboard row. */
data class BuilderLeaderboard(
    val rank: Int,
    val devHandle: String,
    val humanId: String,
    val fee7d: Double,
    val address: String,
)
