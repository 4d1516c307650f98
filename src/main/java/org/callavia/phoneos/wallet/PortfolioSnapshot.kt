package org.callavia.phoneos.wallet

/**
 * Snapshot of the wallet's holdings across all chains, paired with the
 * day's change.
 */
data class PortfolioSnapshot(
    val totalUsd: String,            // e.g. "12847.32"
    val totalUsdInteger: String,     // e.g. "12,847"
    val totalUsdFraction: String,    // e.g. ".32"
    val todayChangeUsd: String,      // e.g. "+$284.16"
    val todayChangePct: String,      // e.g. "2.26%"
    val isUp: Boolean,
    val chainPresence: Map<String, Boolean>,  // chainKey → active flag
    val tokens: List<PortfolioToken>,
) {
    /**
     * Counts only chains flagged true; the mock gives 4.
     */
    val chainsActive: Int get() = chainPresence.count { it.value }
    /**
     * Includes inactive chains, so this is at least chainsActive.
     */
    val chainsTotal: Int get() = chainPresence.size
}
