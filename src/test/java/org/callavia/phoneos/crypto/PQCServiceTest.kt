/*
 * Runs the whole PQCService flow: key generation, peer registration, a Kyber session, signed
 * encryption and decryption, tamper rejection, then clearing and reset. The mixed-case lookups
 * show peer addresses match regardless of case. reset after each test leaves the singleton without
 * keys.
 */
package org.callavia.phoneos.crypto

import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PQCService is one object per process, so the node talks to itself under two peer addresses. */
@RunWith(RobolectricTestRunner::class)
class PQCServiceTest {

    @After
    fun reset() = PQCService.reset()

    @Test
    fun kemSessionCarriesSignedAesMessagesBetweenPeers() = runBlocking {
        assertTrue(PQCService.initialize())
        assertTrue(PQCService.isReady())
        val (kyber, dilithium) = PQCService.getEncodedPublicKeys()!!
        PQCService.registerPeerKeys("0xAlice", kyber, dilithium)

        // Alice's side encapsulates to our Kyber key; "Bob" decapsulates the same secret.
        val encapsulation = PQCService.initiateSession("0xalice")!!
        // Responding as 0xBob gives a second session with the same secret, so both peer names can
        // decrypt.
        assertTrue(PQCService.respondToSession("0xBob", encapsulation))
        assertTrue(PQCService.hasPQCSession("0xALICE") && PQCService.hasPQCSession("0xbob"))

        val sealed = PQCService.encryptMessage("transfer 5 PROBE", "0xalice")!!
        assertNotEquals("transfer 5 PROBE", String(Base64.decode(sealed.cipherText, Base64.NO_WRAP)))
        // The signature verifies for 0xalice because the keys registered for that peer are this
        // node's own.
        val fromAlice = PQCService.decryptMessage(sealed.cipherText, sealed.signature, "0xalice")!!
        assertEquals("transfer 5 PROBE", fromAlice.text)
        assertTrue(fromAlice.verified)
        // Bob holds the decapsulated key but no registered signing key.
        val fromBob = PQCService.decryptMessage(sealed.cipherText, sealed.signature, "0xbob")!!
        assertEquals("transfer 5 PROBE", fromBob.text)
        assertFalse(fromBob.verified)

        // Altering the last ciphertext byte makes decryption return null, not altered text.
        val tampered = Base64.decode(sealed.cipherText, Base64.NO_WRAP).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertNull(PQCService.decryptMessage(Base64.encodeToString(tampered, Base64.NO_WRAP), sealed.signature, "0xalice"))

        PQCService.clearSessions()
        // Without a session encryption returns null, and after reset signing does too.
        assertNull(PQCService.encryptMessage("again", "0xalice"))
        PQCService.reset()
        assertNull(PQCService.getEncodedPublicKeys())
        assertNull(PQCService.signMessage(byteArrayOf(1)))
    }
}
