/*
 * Keeps a local address book as one JSON array under a single SharedPreferences key. Every write
 * method reads the whole list through list(), replaces or appends one entry, and writes the full
 * list back through save(). An entry is identified by its address compared ignoring case plus its
 * chain compared exactly. Only list(chain) compares chains ignoring case. A missing or unparsable
 * stored value reads as an empty book.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Local address book, stored as a JSON list in SharedPreferences.
 * Entries are matched by address (case-insensitive) and chain.
 */
@Singleton
class AddressBookManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val typeToken = object : TypeToken<List<AddressEntry>>() {}.type

    fun list(chain: String? = null): List<AddressEntry> {
        val raw = prefs.getString(KEY_ENTRIES, "[]") ?: "[]"
        // A JSON null becomes an empty list, and runCatching turns any parse failure into an empty
        // list, so the next save overwrites a corrupt value.
        val all = runCatching { gson.fromJson<List<AddressEntry>>(raw, typeToken) ?: emptyList() }
            .getOrDefault(emptyList())
        return if (chain != null) all.filter { it.chain.equals(chain, ignoreCase = true) } else all
    }

    fun upsert(entry: AddressEntry) {
        val now = list().toMutableList()
        val idx = now.indexOfFirst { it.address.equals(entry.address, ignoreCase = true) && it.chain == entry.chain }
        // A match is replaced whole, so alias, favorite and the other fields come only from the
        // new entry and are not merged.
        if (idx >= 0) now[idx] = entry else now.add(entry)
        save(now)
    }

    fun markVerified(address: String, chain: String) {
        val now = list().toMutableList()
        val idx = now.indexOfFirst { it.address.equals(address, ignoreCase = true) && it.chain == chain }
        if (idx >= 0) {
            now[idx] = now[idx].copy(verified = true, lastUsedMs = System.currentTimeMillis())
        } else {
            now.add(AddressEntry(address = address, chain = chain, alias = "", verified = true,
                favorite = false, lastUsedMs = System.currentTimeMillis()))
        }
        save(now)
    }

    fun toggleFavorite(address: String, chain: String): Boolean {
        val now = list().toMutableList()
        val idx = now.indexOfFirst { it.address.equals(address, ignoreCase = true) && it.chain == chain }
        // With no matching entry, a new entry is added already favorited and the method returns
        // true; an entry with favorite=true flips to false.
        val newFav = if (idx >= 0) !now[idx].favorite else true
        if (idx >= 0) now[idx] = now[idx].copy(favorite = newFav)
        else now.add(AddressEntry(address = address, chain = chain, favorite = true))
        save(now)
        return newFav
    }

    fun find(address: String, chain: String): AddressEntry? =
        list().firstOrNull { it.address.equals(address, ignoreCase = true) && it.chain == chain }

    private fun save(entries: List<AddressEntry>) {
        // With its default arguments the edit extension calls apply(), so the write is not
        // awaited.
        prefs.edit { putString(KEY_ENTRIES, gson.toJson(entries)) }
    }

    companion object {
        private const val PREFS = "v415_address_book"
        private const val KEY_ENTRIES = "entries"
    }
}
