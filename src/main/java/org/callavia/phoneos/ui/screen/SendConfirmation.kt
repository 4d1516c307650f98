/*
 * Checks the recipient against the asset's chain and stores the verdict in validationOk. Only a
 * valid address is marked verified and handed, with amount and tier, to onConfirm.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.MutableState
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.FeeTier

internal suspend fun confirmSendAddress(
    feeService: FeeService,
    asset: SendAsset,
    addressBook: AddressBookManager,
    activeTier: FeeTier?,
    recipient: MutableState<String>,
    validationOk: MutableState<Boolean?>,
    onConfirm: (String, String, FeeTier) -> Unit,
    amount: MutableState<String>,
) {
    val v = feeService.validateAddress(recipient.value, asset.chain.slug)
    validationOk.value = v.ok
    if (!v.ok) return
    addressBook.markVerified(recipient.value, asset.chain.slug)
    // With no active tier, onConfirm is skipped even though the address was already marked
    // verified.
    activeTier?.let { onConfirm(recipient.value, amount.value, it) }
}
