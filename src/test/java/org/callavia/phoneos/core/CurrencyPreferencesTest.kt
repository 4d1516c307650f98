/*
 * Checks that CurrencyPreferences.init falls back to USD with nothing saved, and picks up a
 * display_currency saved in callavia_settings.
 */
package org.callavia.phoneos.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyPreferencesTest {

    @Test
    fun loadsTheSavedFiatOrUsd() {
        val context: Context = ApplicationProvider.getApplicationContext()
        CurrencyPreferences.init(context)
        assertEquals("USD", CurrencyPreferences.current())

        context.getSharedPreferences("callavia_settings", Context.MODE_PRIVATE).edit()
            .putString("display_currency", "EUR").commit()
        // init runs again after the write; the test relies on this to read the new value.
        CurrencyPreferences.init(context)
        assertEquals("EUR", CurrencyPreferences.current())
    }
}
