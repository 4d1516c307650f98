/*
 * Checks that get_unread_messages, run through ToolRegistry over ImTestRig's manager, turns the
 * signed-in user's unread conversations into an InfoCard with a total. Once they are read, the
 * card shows a single empty-state field.
 */
package org.callavia.phoneos.proai

import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolRegistry
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.impl.GetUnreadMessagesTool
import org.callavia.phoneos.social.ImTestRig
import org.callavia.phoneos.social.runBlockingWithMainLooper
import org.callavia.phoneos.testing.EntryPointTestApp
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class UnreadMessagesToolTest {
    private val rig = ImTestRig()

    @After
    fun tearDown() = rig.shutdown()

    /** get_unread_messages lists the conversations with unread messages and their total, and says when there are none. */
    @Test
    fun unreadConversationsBecomeAnInfoCard() = runBlockingWithMainLooper {
        val registry = ToolRegistry(setOf(GetUnreadMessagesTool(rig.manager)))
        // A nested runBlocking inside runBlockingWithMainLooper. The casts fail the test if the
        // tool returns anything but an InfoCard.
        fun card() = (runBlocking { registry.execute("get_unread_messages", ToolArgs.empty()) } as ToolResult.Card).envelope as AiCardEnvelope.InfoCard

        rig.signIn(82001)
        // The !! fails the test at once if a send returns null.
        rig.manager.sendTextMessage("one", recvID = "pgold_82002")!!
        rig.manager.sendTextMessage("two", recvID = "pgold_82002")!!
        // Signing in as the recipient leaves both messages unread. They sit in one conversation
        // with pgold_82001, so the card shows a single field with a count of 2.
        rig.signIn(82002)
        val unread = card()
        assertEquals("共 2 条未读", unread.summary)
        assertEquals(listOf("2 条"), unread.fields.map { it.value })

        // Marking the only unread conversation read leaves the card with just its empty-state
        // field.
        rig.manager.markConversationRead(rig.manager.conversations.value.single { it.userID == "pgold_82001" }.conversationID)
        assertEquals(listOf("无未读消息"), card().fields.map { it.value })
    }
}
