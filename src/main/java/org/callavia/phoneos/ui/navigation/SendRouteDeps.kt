package org.callavia.phoneos.ui.navigation

import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeService

/**
 * Dependencies needed by the send route.
 */
interface SendRouteDeps {

    /** Provides the fee service. */
    fun feeService(): FeeService

    /** Provides the address book. */
    fun addressBook(): AddressBookManager
}
