/*
 * Checks two ways of backing up a wallet's mnemonic. The first is a PIN-encrypted payload that
 * WalletBackupManager builds over a WalletManager. The second is a cloud copy that WalletManager
 * fetches over HTTP and decrypts with a PIN. Each test gets a manager wired to a vault server that
 * fails every request, plus a second MockWebServer that serves the cloud backup answers. The cloud
 * test encrypts its own blob with the PBKDF2 and AES-GCM steps that the wallet must reverse. It
 * also points the shared cloudBackupBaseUrl at the mock server and puts the old value back
 * afterwards.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletBackupTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every vault request from the wallet gets a 503, so no result here depends on a working
     * vault.
     */
    private val vaultServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
    }
    /**
     * Only the cloud test queues answers here, but tearDown shuts it down after every test.
     */
    private val cloud = MockWebServer()
    private lateinit var wallet: WalletManager

    @Before
    fun setUp() {
        // Runs before walletManager() builds its SecureKeyStore, so the manager's key operations
        // find the installed keystore.
        SoftwareAndroidKeyStore.install()
        wallet = walletManager(context, vaultServer)
    }

    @After
    fun tearDown() {
        vaultServer.shutdown()
        cloud.shutdown()
    }

    @Test
    fun pinBackupRestoresTheMnemonicAndRejectsAWrongPinOrEditedAddress() = runBlocking {
        val backups = WalletBackupManager(context, wallet)
        val created = wallet.generateWallet(0)
        // A five-digit PIN throws IllegalArgumentException, while the six-digit PIN below is
        // accepted.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { backups.createEncryptedBackup("12345") } }
        val payload = backups.createEncryptedBackup("123456")!!
        // The payload is Base64 over a JSON object. The test reads it directly to check the
        // 32-byte salt and the plaintext addr field, and to confirm that the phrase text does not
        // appear in the payload.
        val json = JSONObject(String(Base64.decode(payload, Base64.NO_WRAP)))
        assertEquals(32, Base64.decode(json.getString("salt"), Base64.NO_WRAP).size)
        assertEquals(created.address, json.getString("addr"))
        assertFalse(payload.contains(created.mnemonic))
        // A wrong PIN makes verifyBackup return false rather than throw.
        assertFalse(backups.verifyBackup(payload, "654321"))
        assertTrue(backups.verifyBackup(payload, "123456"))

        wallet.deleteWallet(0)
        assertFalse(wallet.hasWallet())
        // The ciphertext stays as it was and only addr is swapped for another address, yet restore
        // returns null. The hasWallet check after the wrong-PIN attempt shows that neither failed
        // restore left a wallet behind.
        val edited = Base64.encodeToString(json.put("addr", ABANDON_ETH).toString().toByteArray(), Base64.NO_WRAP)
        assertNull(backups.restoreFromBackup(edited, "123456"))
        assertNull(backups.restoreFromBackup(payload, "654321"))
        assertFalse(wallet.hasWallet())

        // A good restore returns the backed-up address and puts the phrase back in slot 0, which
        // deleteWallet(0) had freed.
        assertEquals(created.address, backups.restoreFromBackup(payload, "123456"))
        assertEquals(created.mnemonic, wallet.getMnemonic(0))

        // Restored beside another wallet, the backup takes the next slot and the other wallet stays.
        val other = wallet.generateWallet(0)
        // generateWallet(0) has taken slot 0 again, so this restore lands in slot 1, and slot 0
        // keeps the new wallet's address.
        assertEquals(created.address, backups.restoreFromBackup(payload, "123456"))
        assertEquals(other.address, wallet.getWalletAddress(0))
        assertEquals(created.mnemonic, wallet.getMnemonic(1))
    }

    @Test
    fun cloudBackupIsFetchedForTheUserAndDecryptedWithThePin() = runBlocking {
        // Builds the blob as 16-byte salt, then 12-byte IV, then GCM ciphertext with its 128-bit
        // tag. The key is a 256-bit PBKDF2-HMAC-SHA256 key from PIN 654321 over 100,000 rounds.
        // restoreFromCloudBackup must split this layout for the second call to succeed.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("654321".toCharArray(), salt, 100_000, 256)).encoded
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(ABANDON.toByteArray())
        }
        val blob = Base64.encodeToString(salt + iv + ct, Base64.NO_WRAP)
        // Queues one identical response for each of the two restore calls below, the wrong-PIN
        // call and the right-PIN call.
        repeat(2) { cloud.enqueue(MockResponse().setBody("""{"code":0,"data":{"encryptedMnemonic":"$blob"}}""")) }

        // cloudBackupBaseUrl is a mutable top-level value seen by every test. It is saved and
        // restored in finally, so a failed assertion cannot leave it pointing at a closed server.
        val saved = cloudBackupBaseUrl
        cloudBackupBaseUrl = cloud.url("/prozuul/").toString()
        try {
            // With PIN 000000 the derived key differs, GCM authentication fails, and the call
            // returns null without storing a wallet.
            assertNull(wallet.restoreFromCloudBackup(42L, "tok-9", "000000", 1))
            assertFalse(wallet.hasWallet())
            // The right PIN restores into account 1 and returns the lowercase form of the phrase's
            // checksummed address.
            assertEquals(ABANDON_ETH.lowercase(), wallet.restoreFromCloudBackup(42L, "tok-9", "654321", 1))
        } finally {
            cloudBackupBaseUrl = saved
        }
        // Only the first request is inspected. It carries user id 42 both as the userId query
        // parameter and as the uid header, and the token in the accessToken header.
        val request = cloud.takeRequest()
        assertEquals("/prozuul/userProbe/walletBackup/get?userId=42", request.path)
        assertEquals("tok-9", request.getHeader("accessToken"))
        assertEquals("42", request.getHeader("uid"))
        // Index 1 is the only account afterwards, so the failed first attempt registered nothing.
        assertEquals(listOf(1), wallet.accountRegistry.listIndexes())
    }
}
