package org.callavia.phoneos.dapp

// ─────────────────────────────────────────────────────────────────────────────
// SIGN REQUEST STATE
// ─────────────────────────────────────────────────────────────────────────────

data class SignRequest(
    val id: Int,
    val domain: String,
    val message: String,
    val rawData: String,
    val address: String,
    val isTypedData: Boolean = false
)
