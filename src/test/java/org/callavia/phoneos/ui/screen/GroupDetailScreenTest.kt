package org.callavia.phoneos.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.callavia.phoneos.R
import org.callavia.phoneos.social.GroupManager
import org.callavia.phoneos.social.ImTestRig
import org.callavia.phoneos.social.runBlockingWithMainLooper
import org.callavia.phoneos.testing.EntryPointTestApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper

// A tall screen, so the whole list is composed at once.
@Config(application = EntryPointTestApp::class, qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class GroupDetailScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ImTestRig()

    @After
    fun tearDown() = rig.shutdown()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /** Owner [owner] makes group [groupId] "Hikers" through the im-proxy, describes it and invites [member]. */
    private fun groupOf(groupId: String, owner: Long, member: String) = runBlockingWithMainLooper {
        rig.on("/im/probe/group/create", """{"ok":true,"data":{"groupID":"$groupId"}}""")
        rig.on("/im/probe/group/invite", """{"ok":true}""")
        rig.signIn(owner)
        val groups = GroupManager(rig.manager)
        groups.createGroup("Hikers").getOrThrow()
        groups.updateGroupInfo(groupId, description = "weekend walks", announcement = "Meet at eight").getOrThrow()
        groups.inviteMembers(groupId, listOf(member)).getOrThrow()
    }

    private fun storeMembers(groupId: String) = runBlockingWithMainLooper { GroupManager(rig.manager).getGroupMembers(groupId).map { it.userID } }

    private fun open(groupId: String, onBack: () -> Unit = {}) {
        compose.setContent { GroupDetailScreen(groupId = groupId, onBack = onBack, onNavigateToChat = { _, _, _, _, _ -> }) }
        // The owner's row shows once the info and members have loaded.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.group_role_owner))).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The owner sees the group's name, description, announcement and members with their roles; the admin menu's kick
     * takes the member out of the IM store's group and off the list.
     */
    @Test
    fun `group info and members show and the owner kicks a member out of the store's group`() {
        groupOf("g-93", 93001, "pgold_93002")
        open("g-93")

        compose.onNodeWithText("Hikers").assertExists()
        compose.onNodeWithText(text(R.string.group_desc_label) + ": weekend walks").assertExists()
        compose.onNodeWithText("Meet at eight").assertExists()
        compose.onNodeWithText("pgold_93001").assertExists()
        compose.onNodeWithText("pgold_93002").performClick()
        compose.onNodeWithText(text(R.string.group_kick_member)).performClick()

        compose.waitUntil(5_000) { compose.onAllNodes(hasText("pgold_93002")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("pgold_93001"), storeMembers("g-93"))
    }

    /**
     * A plain member has no admin actions and cannot dismiss; leaving, once confirmed, quits the store's group and goes back.
     */
    @Test
    fun `a member leaves the group after confirming and the screen goes back`() {
        groupOf("g-94", 94001, "pgold_94002")
        rig.signIn(94002)
        var backs = 0
        open("g-94") { backs++ }

        compose.onNodeWithText(text(R.string.group_invite_member)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.group_dismiss)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.group_leave)).performClick()
        compose.onNode(hasText(text(R.string.group_leave)) and hasAnyAncestor(isDialog())).performClick()

        compose.waitUntil(5_000) { idleMainLooper(); backs == 1 }
        assertEquals(listOf("pgold_94001"), storeMembers("g-94"))
    }

    /** Only the owner may dismiss; once confirmed the group is gone from the store and the screen goes back. */
    @Test
    fun `the owner dismisses the group after confirming and the screen goes back`() {
        groupOf("g-96", 96001, "pgold_96002")
        var backs = 0
        open("g-96") { backs++ }

        compose.onNodeWithText(text(R.string.group_dismiss)).performClick()
        compose.onNode(hasText(text(R.string.group_dismiss)) and hasAnyAncestor(isDialog())).performClick()

        compose.waitUntil(5_000) { idleMainLooper(); backs == 1 }
        assertEquals(emptyList<String>(), storeMembers("g-96"))
    }

    /**
     * The group's red-packet action opens the send dialog, which refuses a total below the
     * number of packets before any request, then posts the packet and closes.
     */
    @Test
    fun `the group's red packet dialog refuses a total below the packet count, then sends`() {
        groupOf("g-95", 95001, "pgold_95002")
        open("g-95")

        compose.onNodeWithText(text(R.string.im_red_packet)).performClick()
        compose.onNodeWithText(text(R.string.rp_total_format, "TCO")).performTextInput("2")
        compose.onNodeWithText(text(R.string.rp_button_format, "TCO")).performClick()

        compose.onNodeWithText(text(R.string.rp_err_total_lt_count)).assertExists()

        rig.on("/im/probe/redpacket/send", """{"code":0,"data":{"redpacket_id":"rp-95"}}""")
        compose.onNodeWithText(text(R.string.rp_total_format, "TCO")).performTextInput("0")
        compose.onNodeWithText(text(R.string.rp_button_format, "TCO")).performClick()
        val sent = rig.take("/im/probe/redpacket/send")
        assertEquals("95001", sent.getHeader("X-Progold-Uid"))
        val body = JSONObject(sent.body.readUtf8())
        assertEquals(listOf("g-95", 20, 5, "TCO"), listOf(body.getString("group_id"), body.getInt("total_amount"), body.getInt("count"), body.getString("currency")))
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.rp_button_format, "TCO"))).fetchSemanticsNodes().isEmpty() }
    }
}
