/*
 * Covers voiceprint recovery of a private key. WalletRecoveryManager splits the key into shards,
 * and VoiceprintManager turns voice embeddings into enrolment results and keys. RecoveryRepository
 * drives enrolment and recovery through a Retrofit RecoveryApi against a MockWebServer. A seeded
 * Random makes one 192-value speaker vector, and take() produces further recordings of it. Keys
 * from the same speaker must therefore survive scaling and noise, while a different random vector
 * must not match. On the server, enrolment makes three uploads in order, and each recovery makes
 * request, verify and complete calls in that order.
 */
package org.callavia.phoneos.wallet.recovery

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.network.AuthManager
import org.json.JSONObject
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.wallet.SecureKeyStore
import org.callavia.phoneos.wallet.walletManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class WalletRecoveryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val voice = VoiceprintManager()
    /**
     * Seed 7 makes the speaker vector and the noise repeat between runs.
     */
    private val rnd = Random(7)
    private val speaker = FloatArray(192) { rnd.nextFloat() * 2 - 1 }

    @Before
    fun keystore() = SoftwareAndroidKeyStore.install()

    @After
    fun tearDown() = server.shutdown()

    /** Another take of [base]: same voice, a little noise, another loudness. */
    private fun take(base: FloatArray, snr: Float = 25f) = VoiceSample(
        pcmData = ByteArray(16) { it.toByte() },
        embedding = FloatArray(base.size) { base[it] * 1.7f + (rnd.nextFloat() - 0.5f) * 0.002f },
        durationSec = 4f, snrDb = snr, sampleRate = 16_000,
    )

    @Test
    fun keyIsSplitAndRebuiltFromTheDeviceShardOrTheSameVoice() = runBlocking {
        val recovery = WalletRecoveryManager(context, walletManager(context, server), SecureKeyStore(KeyStoreManager()))
        val pk = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        assertFalse(recovery.isRecoveryEnrolled())

        val enrolKey = voice.deriveKeyFromEmbedding(take(speaker).embedding)
        assertEquals(32, enrolKey.size)
        // generateShards marks recovery as enrolled, keeps a voice-encrypted share on the device,
        // and returns shardC, which differs from the key.
        val shards = recovery.generateShards(pk, enrolKey)
        assertTrue(recovery.isRecoveryEnrolled())
        assertNotEquals(pk, shards.shardC)

        // recoverWithDevice rebuilds the key from shardC and what enrolment left on this device,
        // with no voice needed.
        assertEquals(pk, recovery.recoverWithDevice(shards.shardC))
        val voiceShard = recovery.getVoiceEncryptedShardAB()!!
        val laterKey = voice.deriveKeyFromEmbedding(take(speaker).embedding)
        // A later take of the same voice gives the same 32-byte key and opens the voice shard. A
        // random vector's key gives null.
        assertEquals(pk, recovery.recoverWithVoiceprint(laterKey, shards.shardC, voiceShard))
        val otherVoice = voice.deriveKeyFromEmbedding(FloatArray(192) { rnd.nextFloat() * 2 - 1 })
        assertNull(recovery.recoverWithVoiceprint(otherVoice, shards.shardC, voiceShard))
    }

    @Test
    fun enrolmentUploadsTheShardsAndTheSameVoiceRecoversTheKeyThroughTheServer() = runBlocking {
        val wallet = walletManager(context, server)
        val recovery = WalletRecoveryManager(context, wallet, SecureKeyStore(KeyStoreManager()))
        val repo = RecoveryRepository(AuthManager(context, wallet, OkHttpClient()), recovery, voice)
        val pk = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        val addr = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
        // Before setApi there is no API, so recovery fails as a Result rather than throwing.
        assertTrue(repo.recoverWithVoiceprint(addr, take(speaker)).isFailure)

        repo.setApi(
            Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
                .build().create(RecoveryApi::class.java)
        )
        // Two samples fail before any request. No response is queued yet, and the first request
        // taken below comes from the next call.
        assertTrue(repo.enrollRecovery(pk, addr, List(2) { take(speaker) }).isFailure)
        // Three successful answers, one each for the shard, voiceprint and biometric uploads, in
        // that order.
        repeat(3) { server.enqueue(MockResponse().setBody("""{"code":0,"data":{}}""")) }
        assertTrue(repo.enrollRecovery(pk, addr, List(3) { take(speaker) }).isSuccess)
        val shard = JSONObject(server.takeRequest().also { assertEquals("/recovery/enroll/shard", it.path) }.body.readUtf8())
        assertEquals("/recovery/enroll/voiceprint", server.takeRequest().path)
        val bio = JSONObject(server.takeRequest().also { assertEquals("/recovery/enroll/biometric", it.path) }.body.readUtf8())
        // The uploaded biometric template equals the voice-encrypted shard stored on the device.
        assertEquals(recovery.getVoiceEncryptedShardAB(), bio.getString("encryptedTemplate"))

        // Recovery replays enrolment: request returns a requestId, verify returns the enrolled
        // template, and complete returns the uploaded shardC.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"requestId":"r-1"}}"""))
        server.enqueue(MockResponse().setBody(
            """{"code":0,"data":{"isComplete":true,"enrolledEmbedding":"${bio.getString("encryptedTemplate")}"}}"""
        ))
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"shardC":"${shard.getString("shardC")}"}}"""))
        assertEquals(pk, repo.recoverWithVoiceprint(addr, take(speaker)).getOrNull())
        assertEquals(listOf("/recovery/request", "/recovery/verify/voiceprint", "/recovery/complete"),
            List(3) { server.takeRequest().path })

        // A shardC that is not the voice shard's partner (left by another enrolment) recovers nothing.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"requestId":"r-2"}}"""))
        server.enqueue(MockResponse().setBody(
            """{"code":0,"data":{"isComplete":true,"enrolledEmbedding":"${bio.getString("encryptedTemplate")}"}}"""
        ))
        // A 32-byte shardC that does not pair with the voice shard makes recovery fail, even
        // though all three calls succeed.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"shardC":"${"11".repeat(32)}"}}"""))
        assertTrue(repo.recoverWithVoiceprint(addr, take(speaker)).isFailure)
        // Consumes the three recovery requests just made.
        repeat(3) { server.takeRequest() }

        // A shard that the server refuses leaves the enrolment failed.
        server.enqueue(MockResponse().setBody("""{"code":500,"message":"busy"}"""))
        repeat(2) { server.enqueue(MockResponse().setBody("""{"code":0,"data":{}}""")) }
        // The first upload's body carries code 500, so enrolment fails even though two successful
        // answers are queued after it.
        assertTrue(repo.enrollRecovery(pk, addr, List(3) { take(speaker) }).isFailure)
    }

    @Test
    fun enrolmentNeedsEnoughCleanSamplesAndAveragesTheirEmbeddings() {
        // Two samples, or three samples at 3 dB SNR, both give null.
        assertNull(voice.enrollFromSamples(List(2) { take(speaker) }))
        assertNull(voice.enrollFromSamples(List(3) { take(speaker, snr = 3f) }))

        // Three 4-second samples total 12 seconds, and three samples at 25 dB average 25.
        val result = voice.enrollFromSamples(List(3) { take(speaker) })!!
        assertEquals(3, result.enrollmentSamples)
        assertEquals(12f, result.enrollmentDuration, 1e-4f)
        assertEquals(25f, result.snrAvg, 1e-4f)
        // encryptedEmbedding decodes directly into 192 little-endian floats whose squares sum to
        // 1, the mean normalised to unit length. Its key matches the original speaker's despite
        // the 1.7 scale.
        val buf = ByteBuffer.wrap(Base64.decode(result.encryptedEmbedding, Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN)
        val mean = FloatArray(192) { buf.getFloat() }
        assertEquals(1.0, mean.sumOf { (it * it).toDouble() }, 1e-4)
        assertTrue(voice.deriveKeyFromEmbedding(mean).contentEquals(voice.deriveKeyFromEmbedding(speaker)))
    }
}
