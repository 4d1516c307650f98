package org.callavia.phoneos.social

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.callavia.phoneos.testing.EntryPointTestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class OpenIMManagerTest {
    /**
     * The rig points the app at its shared server and at this rig's manager, so it must be built
     * before the test calls the manager.
     */
    private val rig = ImTestRig()
    private val manager = rig.manager

    @After
    fun tearDown() = rig.shutdown()

    /**
     * A text sent to another user is handed on as a new message; on that user's list the conversation
     * shows it unread, its history holds it, and marking it read clears the count.
     */
    @Test
    fun messageToAUserIsUnreadOnTheirListUntilMarkedRead() = runBlockingWithMainLooper {
        assertNull(manager.getCurrentUser())
        rig.signIn(81001)
        // The IM user ID is the exchange uid with a "pgold_" prefix.
        assertEquals("pgold_81001", manager.getCurrentUser())
        // UNDISPATCHED starts collecting before the send below, so the new message cannot be
        // emitted before anyone listens.
        val received = async(start = CoroutineStart.UNDISPATCHED) { manager.newMessage.first() }
        manager.sendTextMessage("hello", recvID = "pgold_81002")!!
        assertEquals("hello", withTimeout(5_000) { received.await() }.textElem.content)

        // signIn logs the current user out before logging in as the receiver.
        rig.signIn(81002)
        manager.loadConversations()
        val conversation = manager.conversations.value.single { it.userID == "pgold_81001" }
        assertEquals(1, conversation.unreadCount)
        // The total unread count is the single unread message in this one conversation.
        assertEquals(1, manager.totalUnread.value)
        val history = manager.getHistory(conversation.conversationID, null, 20)
        assertEquals(listOf("hello"), history.map { manager.extractMessageContent(it) })

        // Marking read must clear both the total and the conversation's own count.
        manager.markConversationRead(conversation.conversationID)
        assertEquals(0, manager.totalUnread.value)
        assertEquals(0, manager.conversations.value.single { it.userID == "pgold_81001" }.unreadCount)
    }
}
