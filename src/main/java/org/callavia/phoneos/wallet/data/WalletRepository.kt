/*
 * Fronts a WalletManager for wallet creation, import, reads and deletion, and falls back to an
 * older store that keeps a keystore-encrypted mnemonic and private key in encrypted shared
 * preferences. The credential and mnemonic readers first run a one-time migration that imports any
 * older wallet into WalletManager, guarded by a volatile flag and a mutex. Reads ask WalletManager
 * first and use the older store only when it returns null. Deleting clears both stores.
 */
package org.callavia.phoneos.wallet.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.math.BigInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.importFromMnemonic
import org.callavia.phoneos.wallet.importFromPrivateKey
import org.callavia.phoneos.wallet.validateMnemonic
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair

@Singleton
class WalletRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val keyStoreManager: KeyStoreManager,
    private val walletManager: WalletManager
) {
    companion object {
        // 旧 EncryptedSharedPreferences 中的键
        private const val KEY_ENCRYPTED_PRIVATE_KEY = "encrypted_private_key"
        private const val KEY_HAS_WALLET = "has_wallet"
        private const val KEY_WALLET_ADDRESS = "wallet_address"
        private const val KEY_ENCRYPTED_MNEMONIC = "encrypted_mnemonic"
    }

    // 旧加密 prefs lazy init
    private val legacyPrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "callavia_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // @Volatile（读写可见性）+ Mutex（双重检查，保证迁移 body 单次执行）
    @Volatile private var migrationDone = false
    /**
     * The volatile flag gives a lock-free fast path. The mutex makes a coroutine that waited for
     * the lock see a migration that finished meanwhile, so the import runs at most once per
     * successful pass.
     */
    private val migrationMutex = Mutex()

    suspend fun generateWallet(): WalletCreationResult {
        // Every WalletManager call in this class passes 0.
        val result = walletManager.generateWallet(0)
        return WalletCreationResult(result.address, result.mnemonic)
    }

    suspend fun importFromMnemonic(mnemonic: String): String =
        walletManager.importFromMnemonic(mnemonic, 0)

    suspend fun importFromPrivateKey(privateKeyHex: String): String =
        walletManager.importFromPrivateKey(privateKeyHex, 0)

    // ── Read accessors（优先 WalletManager，缺则回退旧 prefs）──

    suspend fun getCredentials(): Credentials? {
        migrateLegacyIfNeeded()
        return walletManager.getCredentials(0) ?: legacyCredentials()
    }

    suspend fun getMnemonic(): String? {
        migrateLegacyIfNeeded()
        return walletManager.getMnemonic(0) ?: legacyMnemonic()
    }

    /**
     * Unlike the suspend readers, this does not trigger migration, so before migration it can
     * return the legacy address.
     */
    fun getWalletAddress(): String? = walletManager.getWalletAddress(0)
        ?: legacyPrefs.getString(KEY_WALLET_ADDRESS, null)

    /**
     * True when either store holds a wallet.
     */
    fun hasWallet(): Boolean = walletManager.hasWallet() ||
        legacyPrefs.getBoolean(KEY_HAS_WALLET, false)

    /** 删除 WalletManager 钱包，并清理旧 keystore 密钥与旧 prefs */
    suspend fun deleteWallet() {
        walletManager.deleteWallet(0)
        // The migration flag is not reset. After clearing, the legacy flag reads false, so a later
        // pass would stop at the no-legacy-wallet branch anyway.
        legacyClear()
    }

    suspend fun validateMnemonic(mnemonic: String): Boolean =
        walletManager.validateMnemonic(mnemonic)

    // ── 一次性迁移：旧加密 prefs（+ 旧 keystore 密钥）→ WalletManager import ──

    suspend fun migrateLegacyIfNeeded() {
        if (migrationDone) return
        migrationMutex.withLock {
            // Second check inside the lock. A return here leaves the inline withLock block, and
            // the mutex is still released.
            if (migrationDone) return
            try {
                // (a) WalletManager 已有钱包 → 不迁移；两边都有钱包时记录诊断日志
                if (walletManager.hasWallet()) {
                    if (legacyPrefs.getBoolean(KEY_HAS_WALLET, false)) {
                        val newAddr = walletManager.getWalletAddress(0)
                        val legacyAddr = legacyPrefs.getString(KEY_WALLET_ADDRESS, null)
                        val same = newAddr != null && legacyAddr != null &&
                                newAddr.equals(legacyAddr, ignoreCase = true)
                        Log.w(
                            "WALLET_MIGRATE_DIAG",
                            "两盒都有钱包: 盒A(WalletManager)=$newAddr | 盒B(legacy)=$legacyAddr | " +
                                "同钱包=$same" + (if (same) " → D-b 安全(no-op)" else " ⚠️ 不同钱包! D-b 会隐藏盒B, 需决策")
                        )
                    }
                    // When both stores hold a wallet, the result is only logged. The legacy wallet
                    // is never imported, even if its address differs.
                    migrationDone = true
                    return
                }
                // (b) 无旧钱包 → 无需迁移
                if (!legacyPrefs.getBoolean(KEY_HAS_WALLET, false)) {
                    migrationDone = true
                    return
                }
                // (c) 有旧钱包 → import 至 WalletManager（优先助记词，缺则私钥），并校验迁移后地址
                val legacyAddr = legacyPrefs.getString(KEY_WALLET_ADDRESS, null)
                val mnemonic = legacyMnemonic()
                // The mnemonic is tried first. If it is missing or fails to decrypt, the private
                // key is used instead.
                val imp = if (mnemonic != null) {
                    walletManager.importFromMnemonic(mnemonic, 0)
                } else {
                    legacyPrivateKeyHex()?.let { walletManager.importFromPrivateKey(it, 0) }
                }
                // A null result leaves the flag false, so the next reader call attempts the import
                // again.
                if (imp == null) {
                    // 助记词与私钥均未能读取 → 本次不置 done，下次重试
                    Log.w("WalletRepository", "legacy 迁移暂失败，下次重试: 无可导入的密钥")
                    return
                }
                // An address mismatch is only logged. The migration still counts as done, so it
                // will not be retried.
                if (imp != null && legacyAddr != null && !imp.equals(legacyAddr, ignoreCase = true)) {
                    Log.e(
                        "WalletRepository",
                        "迁移地址不一致 legacy=$legacyAddr new=$imp — 派生 path 偏差，需排查"
                    )
                }
                migrationDone = true
                Log.i(
                    "WalletRepository",
                    "legacy 钱包已迁移并入 WalletManager（旧引擎保留备份不删）"
                )
            } catch (e: Exception) {
                // 迁移失败 → 本次不置 done，下次重试
                Log.w("WalletRepository", "legacy 迁移暂失败，下次重试: ${e.message}")
            }
        }
    }

    // ── 旧加密 prefs accessor（仅读）──

    private suspend fun legacyMnemonic(): String? = withContext(Dispatchers.IO) {
        legacyPrefs.getString(KEY_ENCRYPTED_MNEMONIC, null)?.let {
            try {
                keyStoreManager.decrypt("callavia_mnemonic_key", it)
            } catch (_: Exception) {
                null
            }
        }
    }

    private suspend fun legacyPrivateKeyHex(): String? = withContext(Dispatchers.IO) {
        legacyPrefs.getString(KEY_ENCRYPTED_PRIVATE_KEY, null)?.let {
            try {
                keyStoreManager.decrypt("callavia_wallet_key", it)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * The decrypted text is parsed as base-16, so "ff" gives a key of 255. Text that is not valid
     * hex, such as one with a "0x" prefix, throws, and the catch turns that into null.
     */
    private suspend fun legacyCredentials(): Credentials? = withContext(Dispatchers.IO) {
        val hex = legacyPrivateKeyHex() ?: return@withContext null
        try {
            Credentials.create(
                ECKeyPair.create(
                    BigInteger(hex, 16)
                )
            )
        } catch (_: Exception) {
            null
        }
    }

    // 删除旧 keystore 密钥并清空旧 prefs
    private fun legacyClear() {
        // Keystore deletion errors are only logged, and the preferences are still cleared
        // afterwards.
        try {
            keyStoreManager.deleteKey("callavia_wallet_key")
            keyStoreManager.deleteKey("callavia_mnemonic_key")
        } catch (e: Exception) {
            Log.w("WalletRepository", "legacy keystore 清理失败: ${e.message}")
        }
        // apply writes to disk asynchronously, but the cleared values are visible to the next
        // in-memory read right away.
        legacyPrefs.edit().clear().apply()
    }

}
