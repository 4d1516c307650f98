package org.callavia.phoneos.wallet

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.bitcoinj.core.Base58
import org.bitcoinj.crypto.MnemonicException
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.testing.SoftwareAndroidKeyStore
import org.callavia.phoneos.wallet.data.WalletRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.exception.CipherException
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.Wallet
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class WalletManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val keyStore = KeyStoreManager()

    // The silent vault backup every create/import starts gets a 503 here (its own test is in VaultRepositoryTest).
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
    }
    private lateinit var wallet: WalletManager
    private lateinit var repo: WalletRepository

    @Before
    fun setUp() {
        SoftwareAndroidKeyStore.install()
        wallet = walletManager(context, server)
        repo = WalletRepository(context, keyStore, wallet)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun createdWalletIsStoredEncryptedAndReadBackByANewProcess() = runBlocking {
        assertFalse(repo.hasWallet())
        val created = repo.generateWallet()

        assertEquals(12, created.mnemonic.split(" ").size)
        assertTrue(wallet.deriveAddress(created.mnemonic).equals(created.address, ignoreCase = true))
        assertTrue(wallet.hasWallet())
        assertEquals(listOf(0), wallet.accountRegistry.listIndexes())
        assertFalse(wallet.isAssetWallet(0))
        val onDisk = context.getSharedPreferences("wallet_manager_secure_prefs", Context.MODE_PRIVATE).all.toString()
        assertFalse(onDisk.contains(created.mnemonic) || onDisk.contains(created.address))

        // A fresh manager (empty credential cache) decrypts what the first one stored.
        val restarted = walletManager(context, server)
        assertEquals(created.address, restarted.getCredentials()!!.address)
        assertEquals(created.mnemonic, restarted.getMnemonic(0))
        assertEquals(created.address, repo.getWalletAddress())
        assertEquals(created.address, Web3AuthHelper.readWalletAddress(context))
    }

    @Test
    fun mnemonicIsCheckedAndImportedWithItsStandardChainKeys() = runBlocking {
        assertTrue(repo.validateMnemonic("  $ABANDON "))
        assertFalse(repo.validateMnemonic(ABANDON.replace("about", "abandon")))
        assertEquals(ABANDON_ETH, wallet.deriveAddress(ABANDON))
        assertFalse(wallet.hasWallet())

        assertThrows(MnemonicException::class.java) {
            runBlocking { wallet.importFromMnemonic(ABANDON.replace("about", "abandon"), 0) }
        }
        assertFalse(wallet.hasWallet())

        assertEquals(ABANDON_ETH.lowercase(), repo.importFromMnemonic(ABANDON))
        // Any account index derives path index 0 of its own phrase.
        assertEquals(ABANDON_ETH.lowercase(), wallet.importFromMnemonic(ABANDON, 3))
        assertEquals(listOf(0, 3), wallet.accountRegistry.listIndexes())

        val tron = wallet.getStandardTronKeyPair(3, 0)!!
        assertEquals(ABANDON_TRON, Base58.encodeChecked(0x41, Numeric.hexStringToByteArray(Keys.getAddress(tron))))
        assertEquals(ABANDON_SOL, wallet.getStandardSolanaAddress(3))
    }

    @Test
    fun privateKeyAndKeystoreImportsFillNewAssetSlots() = runBlocking {
        wallet.generateWallet(0)
        val slot = wallet.nextAvailableIndex()
        assertEquals(1, slot)
        val pk = "0x4C0883A69102937D6231471B5DBB6204FE5129617082792AE468D01A3F362318"
        assertEquals(Credentials.create(pk.substring(2)).address, wallet.importFromPrivateKey(pk, slot))
        wallet.setActiveAccountIndex(slot)
        assertEquals(1, wallet.getActiveAccountIndex())
        assertTrue(wallet.isAssetWallet(slot))
        assertNull(wallet.getMnemonic(slot))
        assertNull(wallet.getStandardTronKeyPair(slot, 0))
        assertThrows(IllegalArgumentException::class.java) { runBlocking { wallet.importFromPrivateKey("12ab", 2) } }

        val key = Keys.createEcKeyPair()
        val json = ObjectMapper().writeValueAsString(Wallet.createLight("pass-1", key))
        assertThrows(CipherException::class.java) { runBlocking { wallet.importFromKeystoreJson(json, "wrong", 2) } }
        assertEquals(Credentials.create(key).address, wallet.importFromKeystoreJson(json, "pass-1", 2))
        assertTrue(wallet.isAssetWallet(2))
        assertEquals(Credentials.create(key).address, walletManager(context, server).getCredentials(2)!!.address)
        assertEquals(listOf(0, 1, 2), wallet.accountRegistry.listIndexes())
    }

    @Test
    fun accountsStopAtTenAndDeletingTheActiveOneFallsBack() = runBlocking {
        for (i in 0 until 10) wallet.importFromPrivateKey("%064x".format(i + 1), i)
        assertEquals(-1, wallet.nextAvailableIndex())
        assertThrows(IllegalArgumentException::class.java) { wallet.setActiveAccountIndex(10) }
        assertEquals("钱包 3", wallet.accountRegistry.getLabel(2))
        assertThrows(IllegalArgumentException::class.java) { wallet.accountRegistry.setLabel(2, "x".repeat(17)) }

        wallet.setActiveAccountIndex(4)
        wallet.deleteWallet(4)
        assertEquals(0, wallet.getActiveAccountIndex())
        assertNull(wallet.getWalletAddress(4))
        assertNull(wallet.getCredentials(4))
        assertEquals(10, wallet.nextAvailableIndex())
    }

    @Test
    fun legacyWalletMigratesOnceAndDeleteClearsBothStores() = runBlocking {
        val legacy = EncryptedSharedPreferences.create(
            context, "callavia_secure_prefs",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        val sealed = keyStore.encrypt("callavia_mnemonic_key", ABANDON)
        legacy.edit().putString("encrypted_mnemonic", sealed).putString("wallet_address", ABANDON_ETH)
            .putBoolean("has_wallet", true).commit()
        assertTrue(repo.hasWallet())
        assertFalse(wallet.hasWallet())

        repo.migrateLegacyIfNeeded()
        assertEquals(ABANDON_ETH.lowercase(), wallet.getWalletAddress(0))
        assertEquals(ABANDON, repo.getMnemonic())

        repo.deleteWallet()
        assertFalse(wallet.hasWallet())
        assertFalse(repo.hasWallet())
        assertNull(wallet.getCredentials(0))
        assertTrue(runCatching { keyStore.decrypt("callavia_mnemonic_key", sealed) }.isFailure)
    }

    @Test
    fun lostKeyIsReplacedAtWarmUpAndFlaggedOnce() = runBlocking {
        val old = wallet.generateWallet(0).address
        wallet.warmUp()
        assertFalse(wallet.consumeCorruptionRecoveredFlag())

        keyStore.deleteKey(SecureKeyStore.privateKeyAlias(0))
        assertNotNull(wallet.getCredentials(0)) // still cached
        wallet.wipeCredentialCache()
        assertNull(wallet.getCredentials(0))

        val restarted = walletManager(context, server)
        restarted.warmUp()
        val fresh = restarted.getWalletAddress(0)
        assertNotEquals(old, fresh)
        assertEquals(fresh, restarted.getCredentials(0)!!.address)
        assertTrue(restarted.consumeCorruptionRecoveredFlag())
        assertFalse(restarted.consumeCorruptionRecoveredFlag())
    }
}
