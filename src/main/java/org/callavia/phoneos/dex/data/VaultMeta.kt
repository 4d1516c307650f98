package org.callavia.phoneos.dex.data

/**
 * Vault metadata.
 */
data class VaultMeta(
    val id: String,
    val name: String,
    val humanId: String,
    val apy30d: Double,
    val aum: Long,
    val followers: Int,
    /** Risk class */
    val risk: Int,
    val lockDays: Int,
    val maxDrawdown: Double,
)
