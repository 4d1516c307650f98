/*
 * Tests feedback submission end to end. FeedbackViewModel validates the input, and
 * FeedbackRepository writes a row to an in-memory Room database, then posts it through a client
 * routed to MockWebServer. syncPending resends rows that the post left unsynced. Responses are
 * queued per test with enqueue, so the order of the enqueued codes matches the order of the posts.
 */
package org.callavia.phoneos.feedback

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.db.AppDatabase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.callavia.phoneos.testing.routedClient

/**
 * FEEDBACK_API_URL is a constant; the repository takes its OkHttpClient from the caller, which
 * here sends every request to the MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private val server = MockWebServer()
    /**
     * allowMainThreadQueries lets rows() and the DAO checks run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val repository = FeedbackRepository(db.feedbackDao(), server.routedClient())

    @After
    fun tearDown() {
        db.close()
        server.shutdown()
    }

    /**
     * Counts rows straight from the feedback table, so synced rows, which getUnsynced leaves out,
     * are still counted.
     */
    private fun rows(): Int = db.query("SELECT COUNT(*) FROM feedback", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Submits with the first FeedbackType and empty strings for the other arguments. It then polls
     * the main looper up to 300 times, 10 ms apart, until the state is Success or Error.
     */
    private fun FeedbackViewModel.submitAndWait(title: String, description: String): FeedbackUiState {
        submit(title, FeedbackType.entries.first(), description, "", "1.0", "")
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = uiState.value
            if (s is FeedbackUiState.Success || s is FeedbackUiState.Error) return s
            Thread.sleep(10)
        }
        throw AssertionError("no result")
    }

    @Test
    fun submitValidatesStoresPostsAndMarksSynced() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(200))
        val vm = FeedbackViewModel(repository)

        // Validation works on trimmed text, so a lone space counts as an empty title. Neither
        // failure reaches the network, as requestCount 0 shows.
        assertEquals(FeedbackUiState.Error("title_empty"), vm.submitAndWait(" ", "x"))
        assertEquals(FeedbackUiState.Error("description_empty"), vm.submitAndWait("Title", ""))
        assertEquals(0, server.requestCount)

        // The title is sent trimmed, and with the empty arguments from submitAndWait the wallet
        // address goes out as N/A. After a 200 the row stays in the table but is marked synced.
        assertEquals(FeedbackUiState.Success, vm.submitAndWait(" Crash on send ", " details "))
        val sent = server.takeRequest()
        assertEquals("/api/v1/feedback", sent.path)
        val json = JSONObject(sent.body.readUtf8())
        assertEquals("Crash on send", json.getString("title"))
        assertEquals("N/A", json.getString("walletAddress"))
        assertTrue(json.getString("osVersion").startsWith("Android "))
        assertTrue(db.feedbackDao().getUnsynced().isEmpty())
        assertEquals(1, rows())
    }

    @Test
    fun failedSendIsResentBySyncPendingThenDeleted() = runBlocking {
        // A 503 still reports Success to the UI, and the row is kept as unsynced.
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(FeedbackUiState.Success, FeedbackViewModel(repository).submitAndWait("T", "D"))
        assertEquals(1, db.feedbackDao().getUnsynced().size)

        server.enqueue(MockResponse().setResponseCode(200))
        // Resends the pending row. With the 200 the row is deleted, so the count drops from 1 to
        // 0, unlike the direct-success case above.
        repository.syncPending()

        assertEquals(2, server.requestCount)
        assertEquals(0, rows())
    }
}
