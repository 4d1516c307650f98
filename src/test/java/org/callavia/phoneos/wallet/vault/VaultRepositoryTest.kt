/*
 * Tests VaultRepository's HTTP exchanges against a MockWebServer. The first test imports a known
 * phrase through a WalletManager and follows its upload: a sign-in signed with the wallet key, a
 * fetch of the vault's RSA public key, and a backup whose AES-GCM session key is wrapped with
 * RSA-OAEP. The test holds the RSA private key, so it unwraps and decrypts the upload itself. The
 * second test uses VaultTokenStore directly to show which calls need the JWT and which need a
 * step-up token. It also shows that a single call spends each step-up token, whether that call
 * succeeds or fails.
 */
package org.callavia.phoneos.wallet.vault

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.wallet.ABANDON
import org.callavia.phoneos.wallet.ABANDON_ETH
import org.callavia.phoneos.wallet.importFromMnemonic
import org.callavia.phoneos.wallet.vaultRepository
import org.callavia.phoneos.wallet.walletManager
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
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class VaultRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before
    fun keystore() = SoftwareAndroidKeyStore.install()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a response with the given body, with status 200 unless another is passed.
     */
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun importSignsInAndUploadsTheSecretSealedForTheVaultKey() = runBlocking {
        // A fresh 2048-bit RSA pair. Its X.509 public key bytes go into publicKeyPem as plain
        // Base64, without PEM header lines.
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pem = Base64.encodeToString(rsa.public.encoded, Base64.NO_WRAP)
        // Three answers queued in the order the import makes its calls: sign-in token, public key,
        // then backup result.
        server.enqueue(json("""{"token":"jwt-1"}"""))
        server.enqueue(json("""{"publicKeyPem":"$pem","keyId":"k1","algorithm":"RSA-OAEP-256"}"""))
        server.enqueue(json("""{"stored":true,"version":1}"""))

        walletManager(context, server).importFromMnemonic(ABANDON, 0)

        // Each request is awaited with a 10-second limit, and a null here fails the test through
        // the non-null assertion.
        val signIn = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/wallet/auth/wallet-signin", signIn.path)
        val s = JSONObject(signIn.body.readUtf8())
        val addr = ABANDON_ETH.lowercase()
        assertEquals(addr, s.getString("walletAddress"))
        // The signature is 65 bytes: r, then s, then v. Recovering the signer of the prefixed
        // message probe-phone-vault-auth|address|timestamp must give the wallet's own address.
        val sig = Numeric.hexStringToByteArray(s.getString("signature"))
        val signer = Sign.signedPrefixedMessageToKey(
            "probe-phone-vault-auth|$addr|${s.getLong("timestamp")}".toByteArray(),
            Sign.SignatureData(sig[64], sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)),
        )
        assertEquals(addr, "0x" + Keys.getAddress(signer))

        assertEquals("/api/v1/wallet/vault/public-key", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        val backup = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/wallet/vault/backup", backup.path)
        assertEquals("Bearer jwt-1", backup.getHeader("Authorization"))
        val b = JSONObject(backup.body.readUtf8())
        assertEquals("mnemonic", b.getString("secretType"))
        // Unwraps the session key with RSA-OAEP, using SHA-256 both as the digest and inside MGF1.
        val sessionKey = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.DECRYPT_MODE, rsa.private,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            doFinal(Base64.decode(b.getString("encryptedSessionKey"), Base64.NO_WRAP))
        }
        // The address is bound as AAD, and the tag arrives as a separate field, so it is appended
        // to the ciphertext before GCM decryption.
        val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(sessionKey, "AES"),
                GCMParameterSpec(128, Base64.decode(b.getString("iv"), Base64.NO_WRAP)))
            updateAAD(addr.toByteArray())
            doFinal(Base64.decode(b.getString("ciphertext"), Base64.NO_WRAP) +
                Base64.decode(b.getString("authTag"), Base64.NO_WRAP))
        }
        assertEquals(ABANDON, String(plain))
    }

    @Test
    fun probeRestoreAndDeleteNeedTheJwtAndAOneShotStepUpToken() = runBlocking {
        val store = VaultTokenStore(context)
        val vault = vaultRepository(context, server, store)
        // Uses no queued answer. The closing request count shows this call reached no server.
        vault.runSelfTestOrThrow()
        // Without a JWT, exists() throws NotAuthenticated.
        assertThrows(VaultException.NotAuthenticated::class.java) { runBlocking { vault.exists() } }

        // Puts the JWT jwt-2 and step-up token step-1 from a passkey completion response into the
        // store.
        vault.acceptAuthCompleteResponse(PasskeyAuthCompleteResponse(true, "0xabc", null, "jwt-2", "step-1"))
        server.enqueue(json("""{"exists":true}"""))
        assertTrue(vault.exists(SecretType.MNEMONIC))
        val probe = server.takeRequest()
        assertEquals("/api/v1/wallet/vault/exists?secretType=mnemonic", probe.path)
        assertEquals("Bearer jwt-2", probe.getHeader("Authorization"))

        // A 400 carrying No backup found becomes NoBackup, and the request carried step-1.
        server.enqueue(json("""{"error":"No backup found"}""", 400))
        assertThrows(VaultException.NoBackup::class.java) { runBlocking { vault.restore(SecretType.MNEMONIC) } }
        assertEquals("step-1", server.takeRequest().getHeader("X-StepUp-Token"))
        // The step-up token was used up by the failed call.
        assertThrows(VaultException.StepUpRequired::class.java) { runBlocking { vault.restore(SecretType.MNEMONIC) } }

        // Each restore or delete needs a new step-up token, which is set directly in the store
        // here.
        store.setStepUpToken("step-2")
        server.enqueue(json("""{"secretType":"privateKey","secret":"abcd"}"""))
        // restore returns the secret as raw bytes.
        assertEquals("abcd", String(vault.restore(SecretType.PRIVATE_KEY)))
        server.takeRequest()

        store.setStepUpToken("step-3")
        server.enqueue(json("""{"deleted":true}"""))
        assertTrue(vault.delete(SecretType.PRIVATE_KEY))
        val del = server.takeRequest()
        assertEquals("DELETE", del.method)
        // The secret type goes in the query string as privateKey for a delete.
        assertEquals("/api/v1/wallet/vault?secretType=privateKey", del.path)

        // logout clears the JWT and any step-up token still held.
        vault.logout()
        assertNull(store.getVaultJwt())
        assertFalse(store.hasStepUpToken())
        // The second restore threw StepUpRequired without a request, so the four requests are
        // exists, two restores and delete.
        assertEquals(4, server.requestCount)
    }
}
