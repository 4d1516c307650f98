/*
 * Holds one wallet switcher row: its index, label, optional address and several boolean flags.
 */
package org.callavia.phoneos.exchange.ui.account

data class WalletSwitcherItem(
    val index: Int,
    val label: String,
    val address: String?,
    val isActive: Boolean,
    val isAsset: Boolean = false,
    val isSol: Boolean = false,
    val isImported: Boolean = false
)
