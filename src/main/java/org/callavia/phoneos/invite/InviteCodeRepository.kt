/*
 * Checks invite codes against a list bundled as a raw resource and records a successful check in
 * private shared preferences. The list is parsed on the first verification and kept in memory for
 * the repository's lifetime; verifyCode does this work on the IO dispatcher. isVerified reads back
 * the flag that verifyCode sets, so it stays true across restarts once a code has matched.
 */
package org.callavia.phoneos.invite

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InviteCodeRepository(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("callavia_invite", Context.MODE_PRIVATE)
    /**
     * This is null until the first load. After that it holds the parsed set, even when the set is
     * empty, so later calls reuse it instead of reading the resource again.
     */
    private var localCodes: Set<String>? = null

    fun isVerified(): Boolean = prefs.getBoolean("invite_verified", false)

    private fun loadLocalCodes(): Set<String> {
        localCodes?.let { return it }

        val codes = mutableSetOf<String>()
        try {
            val resId = appContext.resources.getIdentifier(
                "invite_codes", "raw", appContext.packageName
            )
            // getIdentifier returns 0 when no such resource exists, which leaves the set empty so
            // that every code is invalid.
            if (resId != 0) {
                appContext.resources.openRawResource(resId).use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        reader.lineSequence()
                            .drop(1) // skip header
                            .forEach { line ->
                                val parts = line.split(",")
                                // Each row after the header is split on commas, and its second
                                // column is upper-cased to match normalized input. A row such as
                                // 7, ab12 adds AB12; rows with fewer than two columns are skipped.
                                if (parts.size >= 2) codes.add(parts[1].trim().uppercase())
                            }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load local invite codes: ${e.message}")
        }
        Log.d(TAG, "Loaded ${codes.size} local invite codes")
        // The set is cached after the try block, so a read that fails partway still keeps the rows
        // parsed before the failure.
        localCodes = codes
        return codes
    }

    suspend fun verifyCode(code: String): InviteResult = withContext(Dispatchers.IO) {
        // Input gets the same trim and upper-casing as the file entries, so padded or lower-case
        // codes still match.
        val normalized = code.trim().uppercase()
        if (normalized.isBlank()) return@withContext InviteResult.Empty

        val codes = loadLocalCodes()
        if (codes.contains(normalized)) {
            Log.d(TAG, "Invite code verified locally")
            // apply writes asynchronously. The saved code is the normalized form.
            prefs.edit()
                .putBoolean("invite_verified", true)
                .putString("invite_code", normalized)
                .apply()
            return@withContext InviteResult.Success
        }

        Log.d(TAG, "Code not found in local list, marking invalid")
        InviteResult.Invalid
    }

    companion object {
        private const val TAG = "InviteCodeRepository"
    }
}
