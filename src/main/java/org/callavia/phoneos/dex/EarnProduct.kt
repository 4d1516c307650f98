package org.callavia.phoneos.dex

/** A yield product with its APY, lock period and risk level. */
internal data class EarnProduct(
    val id: String, val name: String, val apy: Double, val kind: String,
    val lockDays: Int, val risk: Int, val humanId: String, val pitch: String,
)
