/*
 * Tests that InviteCodeRepository trims and upper-cases a code and accepts only listed codes. It
 * keeps the verified state in SharedPreferences, so a new instance sees it.
 */
package org.callavia.phoneos.invite

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteCodeRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun listedCodePassesAndIsRemembered() = runBlocking {
        val repository = InviteCodeRepository(context)
        assertFalse(repository.isVerified())

        // The surrounding spaces are trimmed, and the code is stored upper-cased as WELCOME88
        // under invite_code.
        assertEquals(InviteResult.Success, repository.verifyCode("  welcome88 "))

        assertTrue(InviteCodeRepository(context).isVerified())
        val prefs = context.getSharedPreferences("callavia_invite", Context.MODE_PRIVATE)
        assertEquals("WELCOME88", prefs.getString("invite_code", null))
    }

    @Test
    fun unknownOrEmptyCodeFails() = runBlocking {
        val repository = InviteCodeRepository(context)

        assertEquals(InviteResult.Invalid, repository.verifyCode("NOPE-123"))
        assertEquals(InviteResult.Invalid, repository.verifyCode("code"))
        // An all-blank code gives Empty, not Invalid, so emptiness is judged after trimming. None
        // of the failed checks sets isVerified.
        assertEquals(InviteResult.Empty, repository.verifyCode("   "))
        assertFalse(repository.isVerified())
    }
}
