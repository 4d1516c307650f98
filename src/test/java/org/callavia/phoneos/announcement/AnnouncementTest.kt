/*
 * Drives the announcement list, detail and popup gate against a canned feed of four items. The
 * tests check which items show, which one pops up, and which read and popup flags land in
 * announcement_prefs. Each test instance enqueues one response and builds one view model, so each
 * test loads the feed once. awaitLoaded must pass before any UI assertion.
 */
package org.callavia.phoneos.announcement

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.routedClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The announcement URL is a constant; the repository takes its OkHttpClient from the caller, which
 * here sends every request to the MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class AnnouncementTest {

    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("announcement_prefs", Context.MODE_PRIVATE)
    private val server = MockWebServer().apply {
        // With expireAt a minute in the past, item 4 is already expired at load, while the other
        // items carry no expiry.
        val past = System.currentTimeMillis() - 60_000
        enqueue(
            MockResponse().setBody(
                """{"announcements":[
                  {"id":1,"title":"Maintenance tonight","content":"Down 1h","level":1,"publishAt":500},
                  {"id":2,"title":"Security notice","content":"Update now","level":2,"publishAt":100,"ctaUrl":"https://cta.example/x"},
                  {"id":3,"title":"Quiet news","content":"FYI","level":0,"publishAt":900},
                  {"id":4,"title":"Old news","content":"gone","level":2,"publishAt":50,"expireAt":$past}
                ]}"""
            )
        )
    }
    private val vm = AnnouncementViewModel(AnnouncementRepository(server.routedClient()), AnnouncementReadTracker(context))

    @After
    fun tearDown() = server.shutdown()

    /**
     * Allows the fetch up to five seconds, because the list stays empty until the mocked response
     * is parsed.
     */
    private fun awaitLoaded() = compose.waitUntil(5_000) { vm.state.value.list.isNotEmpty() }

    @Test
    fun gatePopsTheHighestLevelUnreadItemAndCloseMarksIt() {
        // The store is primed with vm under its class key. An AnnouncementViewModel looked up
        // through this owner is therefore vm itself, not a fresh instance.
        val owner = object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
        ViewModelProvider(owner, viewModelFactory { initializer { vm } })[AnnouncementViewModel::class.java]
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { AnnouncementGate() }
        }
        awaitLoaded()

        // Item 2 pops first: its level 2 beats item 1's level 1 and item 3's level 0, and item 4
        // is expired despite its level.
        compose.onNodeWithText("Security notice").assertExists()
        compose.onNodeWithText("Learn More").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://cta.example/x", opened.dataString)

        compose.onNodeWithText("Got It").performClick()
        compose.onNodeWithText("Security notice").assertDoesNotExist()
        assertTrue(prefs.getBoolean("popup_2", false))
        assertTrue(prefs.getBoolean("read_2", false))
        // With item 2 closed, the next candidate is item 1 at level 1, not item 3, even though
        // item 3 has the later publishAt.
        assertEquals(1L, vm.popupCandidate()?.id)
    }

    @Test
    fun listShowsLiveItemsAndDetailMarksRead() {
        // Compose-observed state lets the click callback swap the list for the detail screen of
        // the clicked id.
        var clicked by mutableStateOf(-1L)
        compose.setContent {
            if (clicked < 0) AnnouncementListScreen(onBack = {}, onItemClick = { clicked = it }, viewModel = vm)
            else AnnouncementDetailScreen(id = clicked, onBack = {}, viewModel = vm)
        }
        awaitLoaded()
        assertEquals(setOf(1L, 2L, 3L), vm.state.value.unreadIds)

        compose.onNodeWithText("Old news").assertDoesNotExist()
        compose.onNodeWithText("Quiet news").performClick()
        assertEquals(3L, clicked)
        compose.onNodeWithText("FYI").assertExists()
        // Marking as read may finish after the detail shows, hence the wait. Opening the detail
        // sets read_3 but not popup_3.
        compose.waitUntil(5_000) { 3L !in vm.state.value.unreadIds }
        assertTrue(prefs.getBoolean("read_3", false))
        assertFalse(prefs.getBoolean("popup_3", false))
    }
}
