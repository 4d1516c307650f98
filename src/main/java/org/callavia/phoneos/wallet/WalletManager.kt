package org.callavia.phoneos.wallet

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bitcoinj.core.Base58
import org.bitcoinj.crypto.MnemonicCode
import org.callavia.phoneos.wallet.vault.SecretType
import org.callavia.phoneos.wallet.vault.VaultRepository
import org.callavia.phoneos.wallet.vault.openEncryptedPrefs
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.utils.Numeric

/**
 * Multi-account HD wallet. Each account index holds its own encrypted private key (and mnemonic,
 * when it has one) and address in EncryptedSharedPreferences `wallet_manager_secure_prefs`.
 * Index 0 is the identity account; the no-argument forms mean index 0.
 */
@Singleton
class WalletManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val secureKeyStore: SecureKeyStore,
    internal val vaultRepository: VaultRepository,
) {

    /** Set when opening the encrypted prefs failed and they were rebuilt empty. */
    @Volatile
    private var prefsRebuilt = false

    internal val encryptedPrefs: SharedPreferences by lazy {
        openEncryptedPrefs(context, PREFS_NAME, TAG) { prefsRebuilt = true }
    }

    internal val credentialCache: MutableMap<Int, Credentials> = ConcurrentHashMap()

    internal val accountRegistry: AccountIndexRegistry by lazy {
        AccountIndexRegistry(object : KeyValueStorage {
            override fun getString(key: String): String? = encryptedPrefs.getString(key, null)
            override fun getInt(key: String, default: Int): Int = encryptedPrefs.getInt(key, default)
            override fun putInt(key: String, value: Int) = encryptedPrefs.edit().putInt(key, value).apply()
            override fun putString(key: String, value: String) =
                encryptedPrefs.edit().putString(key, value).apply()
            override fun remove(key: String) = encryptedPrefs.edit().remove(key).apply()
        })
    }

    /** Plain prefs, outside the encrypted file, so the corruption flag survives a rebuild. */
    private val statePrefs: SharedPreferences by lazy {
        context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ── Storage ──────────────────────────────────────────────────────

    internal fun prefKeyEncryptedPk(accountIndex: Int): String = "encrypted_pk_$accountIndex"
    internal fun prefKeyEncryptedMnemonic(accountIndex: Int): String = "encrypted_mnemonic_$accountIndex"
    internal fun prefKeyAddress(accountIndex: Int): String = "address_$accountIndex"
    private fun prefKeySource(accountIndex: Int): String = "wallet_source_$accountIndex"
    private fun prefKeySolanaSeed(accountIndex: Int): String = "encrypted_sol_seed_$accountIndex"

    // ── Derivation ───────────────────────────────────────────────────

    /** BIP-32 m/44'/60'/0'/0/[index]. */
    internal fun deriveKeyPair(seed: ByteArray, index: Int): ECKeyPair =
        derivePath(seed, intArrayOf(44 or HARDENED, 60 or HARDENED, 0 or HARDENED, 0, index))

    private fun derivePath(seed: ByteArray, path: IntArray): ECKeyPair =
        Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), path)

    private fun seedOf(mnemonic: String): ByteArray =
        MnemonicCode.toSeed(mnemonic.trim().split(Regex("\\s+")), "")

    /** Encrypts and stores the key and mnemonic of [accountIndex], with its address. */
    internal fun storeAccount(accountIndex: Int, mnemonic: String, keyPair: ECKeyPair) {
        val alias = SecureKeyStore.privateKeyAlias(accountIndex)
        val pkHex = keyPair.privateKey.toString(16).padStart(64, '0')
        encryptedPrefs.edit()
            .putString(prefKeyEncryptedPk(accountIndex), secureKeyStore.encryptPrivateKey(alias, pkHex))
            .putString(prefKeyEncryptedMnemonic(accountIndex), secureKeyStore.encryptPrivateKey(alias, mnemonic))
            .putString(prefKeyAddress(accountIndex), Credentials.create(keyPair).address)
            .putBoolean(KEY_HAS_WALLET, true)
            .apply()
    }

    /** Records where the account came from: "generated", "mnemonic_import" or "pk_import". */
    internal fun markWalletSource(accountIndex: Int, source: String) {
        encryptedPrefs.edit().putString(prefKeySource(accountIndex), source).apply()
    }

    // ── Wallet lifecycle ─────────────────────────────────────────────

    fun hasWallet(): Boolean =
        accountRegistry.listIndexes().isNotEmpty() || encryptedPrefs.getBoolean(KEY_HAS_WALLET, false)

    fun getWalletAddress(accountIndex: Int = 0): String? =
        encryptedPrefs.getString(prefKeyAddress(accountIndex), null)

    /** Random BIP-39 mnemonic → m/44'/60'/0'/0/0, stored under [accountIndex]. */
    suspend fun generateWallet(accountIndex: Int = 0): WalletCreationResult = withContext(Dispatchers.IO) {
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val mnemonic = MnemonicCode.INSTANCE.toMnemonic(entropy).joinToString(" ")
        val keyPair = deriveKeyPair(seedOf(mnemonic), 0)
        val credentials = Credentials.create(keyPair)

        storeAccount(accountIndex, mnemonic, keyPair)
        credentialCache[accountIndex] = credentials
        accountRegistry.registerIndex(accountIndex)
        markWalletSource(accountIndex, SOURCE_GENERATED)
        triggerSilentVaultBackup(mnemonic, credentials, SecretType.MNEMONIC)

        WalletCreationResult(credentials.address, mnemonic, accountIndex)
    }

    suspend fun deleteWallet(accountIndex: Int) = withContext(Dispatchers.IO) {
        encryptedPrefs.edit()
            .remove(prefKeyEncryptedPk(accountIndex))
            .remove(prefKeyEncryptedMnemonic(accountIndex))
            .remove(prefKeyAddress(accountIndex))
            .remove(prefKeySource(accountIndex))
            .remove(prefKeySolanaSeed(accountIndex))
            .apply()
        credentialCache.remove(accountIndex)
        if (accountRegistry.unregisterIndex(accountIndex).isEmpty()) {
            encryptedPrefs.edit().remove(KEY_HAS_WALLET).apply()
        }
    }

    // ── Keys ─────────────────────────────────────────────────────────

    /** Cached credentials, else the decrypted stored key; null when the index has no readable key. */
    suspend fun getCredentials(accountIndex: Int = 0): Credentials? = withContext(Dispatchers.IO) {
        credentialCache[accountIndex]?.let { return@withContext it }
        try {
            loadCredentials(accountIndex)
        } catch (e: Exception) {
            Log.w(TAG, "getCredentials($accountIndex) failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Throws when the stored key can't be decrypted. */
    private fun loadCredentials(accountIndex: Int): Credentials? {
        val enc = encryptedPrefs.getString(prefKeyEncryptedPk(accountIndex), null) ?: return null
        val hex = secureKeyStore.decryptPrivateKey(SecureKeyStore.privateKeyAlias(accountIndex), enc)
        return Credentials.create(hex).also { credentialCache[accountIndex] = it }
    }

    /** Null for key-only accounts. */
    suspend fun getMnemonic(accountIndex: Int): String? = withContext(Dispatchers.IO) {
        val enc = encryptedPrefs.getString(prefKeyEncryptedMnemonic(accountIndex), null)
            ?: return@withContext null
        try {
            secureKeyStore.decryptPrivateKey(SecureKeyStore.privateKeyAlias(accountIndex), enc)
        } catch (e: Exception) {
            Log.w(TAG, "getMnemonic($accountIndex) failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Tron key at m/44'/195'/0'/0/[addressIndex] from the account mnemonic; null without one. */
    suspend fun getStandardTronKeyPair(accountIndex: Int, addressIndex: Int): ECKeyPair? {
        val mnemonic = getMnemonic(accountIndex) ?: return null
        return derivePath(
            seedOf(mnemonic),
            intArrayOf(44 or HARDENED, 195 or HARDENED, 0 or HARDENED, 0, addressIndex)
        )
    }

    /**
     * Base58 Ed25519 public key of the key SolanaTransactionSigner signs with: the imported
     * Solana key, else 44/501/0/0 from the mnemonic; null without either.
     */
    suspend fun getStandardSolanaAddress(accountIndex: Int): String? {
        val priv = if (isSolanaImported(accountIndex)) {
            getSolanaImportedPrivateKey(accountIndex)
        } else {
            getMnemonic(accountIndex)?.let {
                StandardDerivation.ed25519DerivePath(seedOf(it), intArrayOf(44, 501, 0, 0)).privateKey
            }
        } ?: return null
        return Base58.encode(StandardDerivation.ed25519PublicKey(priv))
    }

    fun isSolanaImported(accountIndex: Int): Boolean =
        encryptedPrefs.contains(prefKeySolanaSeed(accountIndex))

    /** The imported 32-byte Solana seed, or null. */
    fun getSolanaImportedPrivateKey(accountIndex: Int): ByteArray? {
        val enc = encryptedPrefs.getString(prefKeySolanaSeed(accountIndex), null) ?: return null
        return try {
            Numeric.hexStringToByteArray(
                secureKeyStore.decryptPrivateKey(SecureKeyStore.privateKeyAlias(accountIndex), enc)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Solana key $accountIndex unreadable: ${e.javaClass.simpleName}")
            null
        }
    }

    // ── Accounts ─────────────────────────────────────────────────────

    fun getActiveAccountIndex(): Int = accountRegistry.getActiveIndex()

    /** Throws for an index that is not registered. */
    fun setActiveAccountIndex(index: Int) = accountRegistry.setActiveIndex(index)

    /** -1 when the 10-account cap is reached. */
    fun nextAvailableIndex(): Int = accountRegistry.nextAvailableIndex()

    /** Raw-key and Solana-key accounts are "asset" wallets; generated and mnemonic ones are not. */
    fun isAssetWallet(accountIndex: Int): Boolean =
        encryptedPrefs.getString(prefKeySource(accountIndex), null) == SOURCE_PK_IMPORT ||
            isSolanaImported(accountIndex)

    // ── Start-up and lifecycle ───────────────────────────────────────

    /**
     * Opens the prefs, migrates the index list and decrypts the active key into the cache. When
     * the stored data can't be read, a fresh wallet is made at index 0 and the corruption flag is
     * raised.
     */
    suspend fun warmUp() = withContext(Dispatchers.IO) {
        val prefs = encryptedPrefs
        accountRegistry.migrateLegacyIfNeeded(prefs.getBoolean(KEY_HAS_WALLET, false))
        val active = getActiveAccountIndex()
        val readable = try {
            credentialCache[active] ?: loadCredentials(active)
            true
        } catch (e: Exception) {
            Log.w(TAG, "warmUp: key $active unreadable: ${e.javaClass.simpleName}")
            false
        }
        if (prefsRebuilt || !readable) {
            credentialCache.clear()
            generateWallet(0)
            accountRegistry.setActiveIndex(0)
            prefsRebuilt = false
            statePrefs.edit().putBoolean(KEY_CORRUPTION_RECOVERED, true).apply()
        }
    }

    fun wipeCredentialCache() {
        credentialCache.clear()
    }

    /** True once after a corruption recovery; clears the flag. */
    fun consumeCorruptionRecoveredFlag(): Boolean {
        val raised = statePrefs.getBoolean(KEY_CORRUPTION_RECOVERED, false)
        if (raised) statePrefs.edit().remove(KEY_CORRUPTION_RECOVERED).apply()
        return raised
    }

    companion object {
        private const val TAG = "WalletManager"
        private const val PREFS_NAME = "wallet_manager_secure_prefs"
        private const val STATE_PREFS_NAME = "wallet_manager_state"
        private const val KEY_HAS_WALLET = "has_wallet"
        private const val KEY_CORRUPTION_RECOVERED = "corruption_recovered"
        private const val SOURCE_GENERATED = "generated"
        private const val SOURCE_PK_IMPORT = "pk_import"
        private const val HARDENED = Bip32ECKeyPair.HARDENED_BIT
    }
}
