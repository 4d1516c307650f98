package org.callavia.phoneos.wallet.recovery

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.core.security.KeyStoreManager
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

@RunWith(RobolectricTestRunner::class)
class WalletRecoveryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val voice = VoiceprintManager()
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
        val shards = recovery.generateShards(pk, enrolKey)
        assertTrue(recovery.isRecoveryEnrolled())
        assertNotEquals(pk, shards.shardC)

        assertEquals(pk, recovery.recoverWithDevice(shards.shardC))
        val voiceShard = recovery.getVoiceEncryptedShardAB()!!
        val laterKey = voice.deriveKeyFromEmbedding(take(speaker).embedding)
        assertEquals(pk, recovery.recoverWithVoiceprint(laterKey, shards.shardC, voiceShard))
        val otherVoice = voice.deriveKeyFromEmbedding(FloatArray(192) { rnd.nextFloat() * 2 - 1 })
        assertNull(recovery.recoverWithVoiceprint(otherVoice, shards.shardC, voiceShard))
    }

    @Test
    fun enrolmentNeedsEnoughCleanSamplesAndAveragesTheirEmbeddings() {
        assertNull(voice.enrollFromSamples(List(2) { take(speaker) }))
        assertNull(voice.enrollFromSamples(List(3) { take(speaker, snr = 3f) }))

        val result = voice.enrollFromSamples(List(3) { take(speaker) })!!
        assertEquals(3, result.enrollmentSamples)
        assertEquals(12f, result.enrollmentDuration, 1e-4f)
        assertEquals(25f, result.snrAvg, 1e-4f)
        val buf = ByteBuffer.wrap(Base64.decode(result.encryptedEmbedding, Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN)
        val mean = FloatArray(192) { buf.getFloat() }
        assertEquals(1.0, mean.sumOf { (it * it).toDouble() }, 1e-4)
        assertTrue(voice.deriveKeyFromEmbedding(mean).contentEquals(voice.deriveKeyFromEmbedding(speaker)))
    }
}
