/*
 * Checks FeeService's fee quote and its per-chain address validation by calling the service
 * directly, with no server involved, and runs each suspend call under runBlocking.
 */
package org.callavia.phoneos.wallet

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeeServiceTest {

    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own
     * FeeService.
     */
    private val fees = FeeService()

    @Test
    fun estimateGivesThreeTiersWithStandardRecommended() = runBlocking {
        val quote = fees.estimate("eth")
        assertEquals("eth", quote.chain)
        // The quote has one entry per FeeTier.Tier constant, in declaration order, so adding or
        // reordering constants changes what this test expects.
        assertEquals(FeeTier.Tier.entries, quote.tiers.map { it.tier })
        assertEquals(FeeTier.Tier.STANDARD, quote.recommended)
        // Slower tiers wait longer and cost less.
        assertTrue(quote.tiers.zipWithNext().all { (a, b) -> a.etaSeconds > b.etaSeconds && a.usd <= b.usd })
    }

    @Test
    fun validateAddressFollowsEachChainsRules() = runBlocking {
        val lower = "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed"
        val eip55 = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"
        // An all-lowercase EVM address is accepted, and its checksum field returns the mixed-case
        // EIP-55 form.
        val evm = fees.validateAddress(lower, "eth")
        assertTrue(evm.ok)
        assertEquals(eip55, evm.checksum)
        // The same checksummed address is also valid on bsc, so EVM chains share one rule.
        assertTrue(fees.validateAddress(eip55, "bsc").ok)
        // Mixed case with one letter flipped breaks the EIP-55 checksum.
        assertFalse(fees.validateAddress("0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAeD", "eth").ok)
        // Four hex digits after 0x is far short of the 40 that an EVM address needs.
        assertFalse(fees.validateAddress("0x1234", "polygon").ok)

        assertTrue(fees.validateAddress("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", "tron").ok)
        // Changing the last character breaks the Base58Check checksum.
        assertFalse(fees.validateAddress("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6u", "tron").ok)
        // A valid Base58Check address with Bitcoin's version byte is not a Tron address.
        assertFalse(fees.validateAddress("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", "tron").ok)

        assertTrue(fees.validateAddress("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", "bitcoin").ok)
        assertTrue(fees.validateAddress("3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy", "bitcoin").ok)
        assertTrue(fees.validateAddress("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", "bitcoin").ok)
        // Changing the last character breaks the Bech32 checksum of a segwit address.
        assertFalse(fees.validateAddress("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t5", "bitcoin").ok)

        assertTrue(fees.validateAddress("11111111111111111111111111111111", "solana").ok)
        assertTrue(fees.validateAddress("TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA", "solana").ok)
        assertFalse(fees.validateAddress("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", "solana").ok)
    }
}
