/*
 * Robolectric test of AddressBookManager. Entries are keyed by address and chain, with the address
 * compared without regard to case. A new manager on the same context must read back alias,
 * verified flag, favorite state and last-used time.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressBookManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun entriesAreMatchedByAddressAndChainAndSurviveANewInstance() {
        val book = AddressBookManager(context)
        // The entry is stored with a mixed-case address; later calls use other casings.
        book.upsert(AddressEntry(address = "0xAbC0000000000000000000000000000000000001", chain = "eth", alias = "Ann"))
        // The lowercase address finds the mixed-case entry.
        book.markVerified("0xabc0000000000000000000000000000000000001", "eth")
        // Same address on another chain is a separate, unverified entry.
        assertTrue(book.toggleFavorite("0xabc0000000000000000000000000000000000001", "bsc"))

        // A second instance has no memory of the first, so everything it finds came from storage.
        val reopened = AddressBookManager(context)
        val eth = reopened.find("0xABC0000000000000000000000000000000000001", "eth")!!
        assertEquals("Ann", eth.alias)
        assertTrue(eth.verified)
        // Some earlier call set a last-used time.
        assertTrue(eth.lastUsedMs > 0)
        assertFalse(reopened.find("0xabc0000000000000000000000000000000000001", "bsc")!!.verified)
        assertNull(reopened.find("0xabc0000000000000000000000000000000000001", "polygon"))
        // The chain filter also ignores case: "ETH" finds the "eth" entry.
        assertEquals(1, reopened.list("ETH").size)
        // Two entries: the "eth" one and the "bsc" one that toggleFavorite created.
        assertEquals(2, reopened.list().size)
        // toggleFavorite returns the new state: true when set, and false on the second call.
        assertFalse(reopened.toggleFavorite("0xabc0000000000000000000000000000000000001", "bsc"))
    }
}
