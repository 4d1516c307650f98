package org.callavia.phoneos.wallet

/** A single row of the asset detail card. */
data class AssetDetailRow(val a: String)
