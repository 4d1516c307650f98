/*
 * Checks when TokenRefreshChecker asks for a new token for the app key "app". Before each test the
 * shared token cache holds one token whose device hash, tid and utdid match the request
 * parameters, and its validity starts now. Each test then changes one input at a time and sets it
 * back. With the degrade setting at 1, the check looks only at whether a token is present.
 */
package com.alipay.alipaysecuritysdk.modules.tokencheck

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenRefreshCheckerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val params = mapOf("tid" to "tid-1", "utdid" to "utd-1")
    private val day = 86_400_000L
    private lateinit var stored: TokenInfo

    @Before
    fun storeFreshToken() {
        stored = TokenInfo().apply {
            deviceHash = DeviceHashGenerator.generate(context, "app", params)
            tid = "tid-1"; utdid = "utd-1"; apdidToken = "token-1"
        }
        // The cache is a shared static, so it is cleared and reseeded to keep entries from earlier
        // tests out.
        synchronized(TokenStorageCache::class.java) { TokenStorageCache.tokens.apply { clear(); put("app", stored) } }
        validSince(System.currentTimeMillis())
    }

    /**
     * commit() writes synchronously, so the checker reads the new time at once; the key carries
     * the app name as a suffix.
     */
    private fun validSince(time: Long) = context.getSharedPreferences("vkeyid_settings", Context.MODE_PRIVATE)
        .edit().putString("vkey_validapp", time.toString()).commit()

    private fun config(key: String, value: String) = context.getSharedPreferences("apse_config", Context.MODE_PRIVATE)
        .edit().putString(key + "app", value).commit()

    private fun needsRefresh() = TokenRefreshChecker(context).needsRefresh(params, "app")

    @Test
    fun usualTimeRefreshesOnChangedHashIdsAgeOrMissingToken() {
        assertFalse(needsRefresh())

        stored.deviceHash = "other device"
        assertTrue(needsRefresh())
        stored.deviceHash = DeviceHashGenerator.generate(context, "app", params)

        stored.tid = "tid-0"
        assertTrue(needsRefresh())
        stored.tid = "tid-1"
        stored.utdid = "utd-0"
        assertTrue(needsRefresh())
        stored.utdid = "utd-1"

        // A token two days old already needs a refresh under the default interval, while a
        // configured interval of three days accepts it.
        validSince(System.currentTimeMillis() - 2 * day)
        assertTrue(needsRefresh())
        config("update_time_interval", (3 * day).toString())
        assertFalse(needsRefresh())

        stored.apdidToken = ""
        assertTrue(needsRefresh())
    }

    @Test
    fun degradedOnlyAsksWhetherATokenIsStored() {
        config("apse_degrade", "1")
        stored.deviceHash = "other device"
        validSince(0)
        assertFalse(needsRefresh())

        stored.apdidToken = ""
        assertTrue(needsRefresh())
    }
}
