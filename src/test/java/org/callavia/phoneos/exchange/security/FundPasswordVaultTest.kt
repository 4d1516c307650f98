/*
 * Checks that KeyStoreManager seals and opens text under an alias. It also checks that
 * FundPasswordVault, built on that same manager, stores a fund password sealed and loses it once
 * its key is deleted. A software key store is installed before each test.
 */
package org.callavia.phoneos.exchange.security

import androidx.test.core.app.ApplicationProvider
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FundPasswordVaultTest {

    private val keyStore = KeyStoreManager()
    private val vault = FundPasswordVault(ApplicationProvider.getApplicationContext(), keyStore)

    @Before
    fun keystore() = SoftwareAndroidKeyStore.install()

    @Test
    fun keystoreEncryptionRoundTripsUnderItsAlias() {
        val sealed = keyStore.encrypt("alias_a", "123456")
        // Sealing the same text twice must not give the same output.
        assertNotEquals(sealed, keyStore.encrypt("alias_a", "123456"))
        assertEquals("123456", keyStore.decrypt("alias_a", sealed))

        keyStore.deleteKey("alias_a")
        // Once the alias is deleted, opening the old ciphertext fails instead of returning text.
        assertTrue(runCatching { keyStore.decrypt("alias_a", sealed) }.isFailure)
    }

    @Test
    fun passwordIsStoredEncryptedAndALostKeyEmptiesTheVault() {
        assertNull(vault.retrieve())
        vault.store("246810")
        assertTrue(vault.hasStored())
        assertEquals("246810", vault.retrieve())

        // fund_pwd_v1 is the alias the vault seals under. Deleting it makes retrieve return null
        // and hasStored false, rather than throwing.
        keyStore.deleteKey("fund_pwd_v1")
        assertNull(vault.retrieve())
        assertFalse(vault.hasStored())
    }
}
