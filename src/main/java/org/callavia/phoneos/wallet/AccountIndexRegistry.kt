package org.callavia.phoneos.wallet

/**
 * Tracks which account indices exist in the current wallet, the active one,
 * and per-account user nicknames.
 */
class AccountIndexRegistry(private val storage: KeyValueStorage) {

    /** Wallet may exist but no index list has been written yet. Synthesize defaults. */
    fun migrateLegacyIfNeeded(hasWalletFlag: Boolean) {
        // Any stored list, even "[]", means migration already ran, so defaults are only
        // synthesized once.
        if (storage.getString(KEY_ACCOUNT_INDEX_LIST) != null) return
        if (hasWalletFlag) {
            // Existing single-slot wallet → expose as main (index 0).
            writeIndexList(listOf(0))
        } else {
            // No wallet yet: empty list.
            writeIndexList(emptyList())
        }
    }

    /**
     * Defaults to 0 even when no index is registered.
     */
    fun getActiveIndex(): Int = storage.getInt(KEY_ACTIVE_ACCOUNT_INDEX, 0)

    /** Validates `index` exists in [listIndexes] before persisting.
     *  Throws [IllegalArgumentException] otherwise. */
    fun setActiveIndex(index: Int) {
        val registered = listIndexes()
        require(index in registered) {
            "setActiveAccountIndex($index) 失败 — index 不在已创建钱包列表 $registered 内"
        }
        storage.putInt(KEY_ACTIVE_ACCOUNT_INDEX, index)
    }

    /** Sorted, deduped, non-negative. Empty if no wallets created yet. */
    fun listIndexes(): List<Int> {
        val raw = storage.getString(KEY_ACCOUNT_INDEX_LIST) ?: return emptyList()
        return parseIndexList(raw)
    }

    /** Adds [index] to the sorted list if it is not there yet. */
    fun registerIndex(index: Int) {
        require(index >= 0) { "accountIndex 必须 >= 0, got $index" }
        val current = listIndexes().toMutableList()
        if (index !in current) {
            current.add(index)
            current.sort()
            writeIndexList(current)
        }
    }

    fun unregisterIndex(index: Int): List<Int> {
        val current = listIndexes().toMutableList()
        // An unregistered index leaves storage, labels and the active index untouched.
        if (!current.remove(index)) return current
        writeIndexList(current)
        storage.remove(labelKey(index))
        // Re-pick active index if we just deleted the active one.
        if (getActiveIndex() == index) {
            // When the last account is removed, active falls back to 0, which is then not in the
            // list.
            val newActive = current.firstOrNull() ?: 0
            storage.putInt(KEY_ACTIVE_ACCOUNT_INDEX, newActive)
        }
        return current
    }

    /** Find next available index. Returns -1 if 10-slot cap reached. */
    fun nextAvailableIndex(): Int {
        val current = listIndexes()
        if (current.size >= 10) return -1
        // Uses max + 1 rather than filling gaps, so [0, 2] gives 3. The cap counts entries, not
        // the highest index.
        return (current.maxOrNull() ?: -1) + 1
    }

    /** Show name for account at [index]. Falls back to "钱包 N" if user hasn't renamed. */
    fun getLabel(index: Int): String {
        val stored = storage.getString(labelKey(index))
        // Default names are 1-based: index 0 shows as "钱包 1".
        return if (!stored.isNullOrBlank()) stored else "钱包 ${index + 1}"
    }

    /** A label that is empty after trimming clears the override (falls back to default). */
    fun setLabel(index: Int, label: String) {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) {
            storage.remove(labelKey(index))
        } else {
            // Length counts UTF-16 chars of the trimmed text.
            require(trimmed.length <= 16) {
                "钱包昵称长度超限 (max=16, got=${trimmed.length})"
            }
            storage.putString(labelKey(index), trimmed)
        }
    }

    private fun writeIndexList(list: List<Int>) {
        // Produces "[0,2,5]", the form parseIndexList reads back.
        val serialised = list.joinToString(prefix = "[", postfix = "]", separator = ",")
        storage.putString(KEY_ACCOUNT_INDEX_LIST, serialised)
    }

    private fun parseIndexList(raw: String): List<Int> {
        val body = raw.trim().removePrefix("[").removeSuffix("]").trim()
        if (body.isEmpty()) return emptyList()
        return try {
            // One non-numeric entry empties the whole result; negative entries are dropped
            // silently.
            body.split(",")
                .map { it.trim().toInt() }
                .filter { it >= 0 }
                .distinct()
                .sorted()
        } catch (e: NumberFormatException) {
            // Corrupted list: treat as empty.
            System.err.println("[AccountIndexRegistry] Index list parse failed, treating as empty: $raw")
            emptyList()
        }
    }

    private fun labelKey(index: Int): String = "$KEY_ACCOUNT_LABEL_PREFIX$index"

    companion object {
        const val KEY_ACCOUNT_INDEX_LIST = "account_index_list"
        const val KEY_ACTIVE_ACCOUNT_INDEX = "active_account_index"
        const val KEY_ACCOUNT_LABEL_PREFIX = "account_label_"
    }
}
