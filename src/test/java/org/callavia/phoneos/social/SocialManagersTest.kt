package org.callavia.phoneos.social

import kotlinx.coroutines.flow.first
import org.callavia.phoneos.di.AppModule
import org.callavia.phoneos.testing.EntryPointTestApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class SocialManagersTest {
    private val rig = ImTestRig()

    @After
    fun tearDown() = rig.shutdown()

    /**
     * A group the im-proxy refuses is not made (its message is the failure); one it makes is the owner's joined group; invited members list after the
     * owner, a member is kicked through the SDK, and a kick the SDK refuses goes to the im-proxy as the user.
     */
    @Test
    fun groupIsCreatedInvitedAndKickedThroughSdkOrProxy() = runBlockingWithMainLooper {
        rig.on("/im/probe/group/invite", """{"ok":true}""")
        rig.on("/im/probe/group/kick", """{"ok":true}""")
        rig.signIn(82001)
        val groups = GroupManager(rig.manager)
        rig.on("/im/probe/group/create", """{"ok":false,"msg":"name taken"}""")
        assertEquals("name taken", groups.createGroup("Readers").exceptionOrNull()!!.message)
        rig.take("/im/probe/group/create")
        rig.on("/im/probe/group/create", """{"ok":true,"data":{"groupID":"g-82"}}""")

        assertEquals("g-82", groups.createGroup("Readers", "book club").getOrThrow().groupID)
        assertEquals("Readers", JSONObject(rig.take("/im/probe/group/create").body.readUtf8()).getString("groupName"))
        assertEquals(listOf("Readers"), groups.getMyGroups().first().map { it.groupName })

        groups.inviteMembers("g-82", listOf("pgold_82002")).getOrThrow()
        assertEquals(listOf("pgold_82001", "pgold_82002"), groups.getGroupMembers("g-82").map { it.userID })
        assertTrue(groups.isAdminOrOwner("g-82"))

        groups.kickMember("g-82", "82002").getOrThrow()
        assertEquals(listOf("pgold_82001"), groups.getGroupMembers("g-82").map { it.userID })

        groups.kickMember("g-elsewhere", "pgold_9").getOrThrow()
        val kick = rig.take("/im/probe/group/kick")
        assertEquals("Bearer token-82001", kick.getHeader("Authorization"))
        assertEquals("82001", kick.getHeader("X-Progold-Uid"))
        assertEquals("g-elsewhere", JSONObject(kick.body.readUtf8()).getString("groupID"))
    }

    /**
     * A friend request goes out through the im-proxy and is kept pending (a second one is refused);
     * once accepted the friend lists, with the remark as its name, and a direct message starts.
     */
    @Test
    fun friendRequestAcceptRemarkAndDirectMessage() = runBlockingWithMainLooper {
        rig.on("/im/probe/friend/add", """{"ok":true}""")
        rig.signIn(83001)
        val db = AppModule.provideAppDatabase(rig.app)
        val friends = FriendManager(db, rig.manager)

        friends.sendFriendRequest("83002", "hi").getOrThrow()
        assertEquals("pgold_83002", JSONObject(rig.take("/im/probe/friend/add").body.readUtf8()).getString("toUserID"))
        assertEquals("pending_sent", db.friendDao().getByAddress("pgold_83002")!!.status)
        assertTrue(friends.sendFriendRequest("pgold_83002").isFailure)

        friends.acceptFriendRequest("pgold_83002").getOrThrow()
        friends.setRemark("pgold_83002", "Bob").getOrThrow()
        assertEquals(listOf("Bob"), friends.getFriends().first().map { it.remark })
        rig.manager.loadFriends()
        assertEquals(listOf("Bob"), rig.manager.friends.value.map { it.name })

        assertEquals("si_pgold_83001_pgold_83002", friends.startDirectMessage("pgold_83002").getOrThrow())
        rig.manager.loadConversations()
        assertEquals(listOf("pgold_83002"), rig.manager.conversations.value.map { it.userID })
        Thread { db.clearAllTables() }.run { start(); join() }
    }
}
