/*
 * Runs FriendListScreen over a freshly opened AppDatabase and the IM test rig, signed in as one
 * user. It covers blocked users, incoming requests, accepting, opening a chat and unblocking. Data
 * reaches the screen from two sources: the Room friend table, written directly to simulate a
 * request, and the IM store's friend list, which fills after the accept. Waits that depend on work
 * posted to the main looper idle it on each poll, since Robolectric runs posted work only when the
 * looper is idled.
 */
package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.db.AppDatabase
import org.callavia.phoneos.db.entity.FriendEntity
import org.callavia.phoneos.social.FriendManager
import org.callavia.phoneos.social.ImTestRig
import org.callavia.phoneos.social.runBlockingWithMainLooper
import org.callavia.phoneos.testing.EntryPointTestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class FriendListScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ImTestRig()
    // AppDatabase keeps one instance per process, opened on an earlier test's app: this test opens its own.
    private val db = AppDatabase::class.java.getDeclaredField("INSTANCE")
        .apply { isAccessible = true; set(null, null) }
        .let { AppDatabase.getInstance(rig.app) }

    @After
    fun tearDown() {
        // Room refuses to clear tables on the main thread. A helper thread does it instead, and
        // the test joins that thread before shutting down the rig.
        Thread { db.clearAllTables() }.run { start(); join() }
        rig.shutdown()
    }

    @Test
    fun `an accepted request lists the friend, whose tap opens the chat, and a blocked user is unblocked`() {
        rig.signIn(87001)
        // The user is blocked before the screen opens, so the first list shows that user under
        // blocked users while friends are still empty.
        runBlockingWithMainLooper { FriendManager(db, rig.manager).blockUser("pgold_87003").getOrThrow() }
        var opened: List<Any?>? = null
        // The callback records its five arguments so the test can check what the tap passes.
        compose.setContent { FriendListScreen(onBack = {}, onNavigateToChat = { c, g, u, t, type -> opened = listOf(c, g, u, t, type) }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("pgold_87003")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("No friends yet").assertExists()
        // A request that arrives while the list is shown.
        runBlocking { db.friendDao().insert(FriendEntity("pgold_87002", "pgold_87002", null, null, null, "pending_received", null)) }
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Accept").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Accept").performClick()
        // Accepting must reach the IM manager, whose friend list then contains the new user.
        compose.waitUntil(20_000) { idleMainLooper(); rig.manager.friends.value.any { it.userID == "pgold_87002" } }
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Accept").fetchSemanticsNodes().isEmpty() }
        // The friend row follows the IM store's friend list, which the screen reloads after the accept.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("pgold_87002")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("pgold_87002"))[0].performClick()
        compose.waitUntil(20_000) { idleMainLooper(); opened != null }
        // The conversation id joins both user ids after si_ and has no group id. The friend id
        // serves as both the user and the title.
        assertEquals(listOf("si_pgold_87001_pgold_87002", null, "pgold_87002", "pgold_87002", 1), opened)

        compose.onNodeWithText("Unblock").performClick()
        // Unblocking deletes the blocked user's row from the friend table.
        compose.waitUntil(20_000) { idleMainLooper(); runBlocking { db.friendDao().getByAddress("pgold_87003") } == null }
    }
}
