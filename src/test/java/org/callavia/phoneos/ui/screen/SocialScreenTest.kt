/*
 * Exercises the social screen against ImTestRig's local server. Each test signs a user in through
 * the rig, seeds messages or stubs proxy endpoints with rig.on, and shows the screen. It then
 * waits on visible text or on the rig manager's conversation and unread flows. Requests the screen
 * sends are read back with rig.take and checked by their JSON bodies. Navigation out of the screen
 * is captured in opened, while activity results, toasts and gallery writes are checked through
 * Robolectric shadows.
 */
package org.callavia.phoneos.ui.screen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.xuexiang.xqrcode.XQRCode
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.callavia.phoneos.social.CustomCaptureActivity
import org.callavia.phoneos.social.DeeplinkHandler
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@Config(application = EntryPointTestApp::class)
@RunWith(RobolectricTestRunner::class)
class SocialScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * One rig per test instance, and tearDown shuts it down after each test.
     */
    private val rig = ImTestRig()
    /**
     * Holds the five arguments of the last onNavigateToChat call in their order, so a test can
     * compare them as one list; it stays null until the screen navigates.
     */
    private var opened: List<Any?>? = null

    @After
    fun tearDown() = rig.shutdown()

    private fun show() = compose.setContent {
        SocialScreen(onNavigateToChat = { c, g, u, t, type -> opened = listOf(c, g, u, t, type) }, {}, {}, {})
    }

    /**
     * Polls for up to 15 s for a node with this exact text, since messages arrive from the rig
     * asynchronously. fetchSemanticsNodes returns an empty list when nothing matches, so the wait
     * keeps polling instead of failing.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the overflow menu by its "menu" content description and taps the named item; the call
     * fails if either node is missing.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun `opening Social logs in, joins the official group and lists a message unread until a tap opens it`() {
        // The group-apply stub answers the join of the official group that the screen makes when
        // it opens.
        rig.on("/im/probe/group/apply", """{"ok":true,"msg":"applied"}""")
        // User 86102 sends "hello" to 86101 and logs out. Saving 86101's tokens then makes the
        // screen open as the receiver, so the message counts as one unread.
        rig.signIn(86102)
        runBlockingWithMainLooper { rig.manager.sendTextMessage("hello", recvID = "pgold_86101") }
        rig.manager.logout()
        rig.exchange.authManager.saveTokens("token-86101", "refresh-86101", 86101)
        show()

        waitForText("hello")
        // The apply body must name the fixed official group id.
        assertEquals("2024728565", JSONObject(rig.take("/im/probe/group/apply").body.readUtf8()).getString("groupID"))
        // "1" is the unread badge for the single message.
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("hello").performClick()
        // The expected conversation id joins both prefixed user ids. The second argument is null
        // for this one-to-one chat, and the last value is 1.
        assertEquals(listOf("si_pgold_86101_pgold_86102", null, "pgold_86102", "pgold_86102", 1), opened)
        compose.onNodeWithText("1").assertDoesNotExist()
        // idleMainLooper runs posted work on each poll, so the manager's unread total, and not
        // only the badge, has to reach zero.
        compose.waitUntil(5_000) { idleMainLooper(); rig.manager.totalUnread.value == 0 }
    }

    @Test
    fun `a long press pins a conversation, then deletes it`() {
        rig.signIn(86211)
        // Sending a message creates the single conversation that the long press acts on.
        runBlockingWithMainLooper { rig.manager.sendTextMessage("hi there", recvID = "pgold_86212") }
        show()
        waitForText("hi there")

        compose.onNodeWithText("hi there").performTouchInput { longClick() }
        compose.onNodeWithText("Pin to top").performClick()
        // singleOrNull makes the check fail as well if a second conversation appears.
        compose.waitUntil(5_000) { idleMainLooper(); rig.manager.conversations.value.singleOrNull()?.isPinned == true }

        compose.onNodeWithText("hi there").performTouchInput { longClick() }
        // The menu now offers Unpin instead of Pin to top, which confirms the pin reached the
        // list.
        compose.onNodeWithText("Unpin").assertExists()
        compose.onNodeWithText("Delete chat").performClick()
        compose.waitUntil(5_000) { idleMainLooper(); rig.manager.conversations.value.isEmpty() }
        compose.onNodeWithText("hi there").assertDoesNotExist()
    }

    @Test
    fun `the menu creates a group and a scanned invite applies to join and saves its invite code`() {
        rig.on("/im/probe/group/create", """{"ok":true,"data":{"groupID":"g86221"}}""")
        rig.signIn(86221)
        show()
        // Lets composition settle before the menu is opened.
        compose.waitForIdle()

        menu("Create group")
        compose.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("Team")
        compose.onNodeWithText("Confirm").performClick()
        // Waiting on the manager's conversations checks that the group id g86221 from the stub
        // reached local state, not just the screen.
        compose.waitUntil(5_000) { idleMainLooper(); rig.manager.conversations.value.any { it.groupID == "g86221" } }
        assertEquals("Team", JSONObject(rig.take("/im/probe/group/create").body.readUtf8()).getString("groupName"))
        waitForText("Team")

        // Registered before the scan because the scanned invite triggers an apply request.
        rig.on("/im/probe/group/apply", """{"ok":true,"msg":"applied"}""")
        menu("Scan QR code")
        // The scan item launches the capture activity for a result, and Robolectric records the
        // launch so the test can answer it.
        val scan = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(CustomCaptureActivity::class.java.name, scan.intent.component!!.className)
        // result_type 1 with result_data is the result shape the screen reads; the data is a
        // joinGroup deeplink carrying gid g777 and invite code INV9.
        val result = Intent().putExtra("result_type", 1).putExtra("result_data", "probephone://joinGroup?gid=g777&invite_code=INV9")
        shadowOf(compose.activity).receiveResult(scan.intent, Activity.RESULT_OK, result)

        // An earlier apply request may still be queued, so requests are taken until one names
        // g777.
        var apply = rig.take("/im/probe/group/apply")
        while (JSONObject(apply.body.readUtf8()).getString("groupID") != "g777") apply = rig.take("/im/probe/group/apply")
        compose.waitUntil(5_000) { idleMainLooper(); ShadowToast.getTextOfLatestToast() == "applied" }
        // The invite save goes to the exchange server, so its queue is polled for up to 5 s per
        // request until the inviteSave path appears. The sequence ends when poll times out and
        // returns null, and first then throws.
        val save = generateSequence { rig.exchange.requests.poll(5, TimeUnit.SECONDS) }
            .first { it.requestUrl!!.encodedPath.endsWith("userProbe/userAccept/inviteSave") }
        assertEquals("INV9", JSONObject(save.body.readUtf8()).getString("inviteCode"))
    }

    @Test
    fun `the add-friend row sends a friend request through the proxy`() {
        rig.on("/im/probe/friend/add", """{"ok":true}""")
        rig.signIn(86231)
        show()
        compose.waitForIdle()

        compose.onNodeWithText("Add friend").performClick()
        compose.onNode(hasSetTextAction() and hasText("Enter userId or wallet address")).performTextInput("86232")
        compose.onNodeWithText("Send Request").performClick()
        // The typed value is sent as toUserID in the friend/add body.
        assertEquals("86232", JSONObject(rig.take("/im/probe/friend/add").body.readUtf8()).getString("toUserID"))
        // Waits for the success toast the screen shows after the request.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "好友请求已发送" }
    }

    @Test
    fun `my QR code shows the user's id and a long press saves a code that scans as an add-friend link`() {
        rig.signIn(86241)
        show()
        compose.waitForIdle()
        // Captures the bytes the screen writes to the gallery.
        val saved = ByteArrayOutputStream()
        // The gallery entry is the test's first insert: …/media/1.
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)

        menu("My QR code")
        // The caption carries the signed-in id 86241.
        compose.onNodeWithText("Scan to add me as a friend (ID 86241)").assertExists()
        compose.onNodeWithContentDescription("QR code").performTouchInput { longClick() }
        // Waiting for any toast first, then asserting its text, makes a wrong message fail with
        // that message and not with a timeout.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())

        var decoded: String? = null
        val png = saved.toByteArray()
        // The saved PNG is decoded and scanned again, and onAnalyzeFailed throws, so an unreadable
        // code fails the test. The assertion below relies on decoded being set by the time
        // analyzeQRCode returns.
        XQRCode.analyzeQRCode(BitmapFactory.decodeByteArray(png, 0, png.size), object : QRCodeAnalyzeUtils.AnalyzeCallback {
            override fun onAnalyzeSuccess(bitmap: Bitmap?, result: String?) { decoded = result }
            override fun onAnalyzeFailed() = error("not decoded")
        })
        // parse must turn the decoded text into an add-friend action for 86241.
        assertEquals(DeeplinkHandler.Action.AddFriend("86241"), DeeplinkHandler.parse(decoded))
    }
}
