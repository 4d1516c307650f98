package org.callavia.phoneos.wallet

/**
 * Key-value store under [AccountIndexRegistry]. WalletManager backs it with its encrypted prefs.
 */
interface KeyValueStorage {
    fun getString(key: String): String?
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String)
    fun remove(key: String)
}
