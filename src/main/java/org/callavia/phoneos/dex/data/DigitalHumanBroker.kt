/*
 * Immutable record of a profile's numeric stats, text fields, online flag, Compose color and vault
 * id list; data-class equality compares every field, including list contents.
 */
package org.callavia.phoneos.dex.data

import androidx.compose.ui.graphics.Color

data class DigitalHumanBroker(
    val id: String,
    val name: String,
    val role: String,
    val tag: String,
    val roi30d: Double,
    val sharpe: Double,
    val aum: Long,
    val followers: Int,
    val fee: String,
    val bio: String,
    val online: Boolean,
    val color: Color,
    val builderAddress: String,
    val vaultIds: List<String>
)
