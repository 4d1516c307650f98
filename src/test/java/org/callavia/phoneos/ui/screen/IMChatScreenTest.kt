package org.callavia.phoneos.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.Message
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.callavia.phoneos.AppDriver
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.proai.cards.AiCardStore
import org.callavia.phoneos.social.ImTestRig
import org.callavia.phoneos.social.runBlockingWithMainLooper
import org.callavia.phoneos.ui.cards.AiCardStatus
import org.callavia.phoneos.social.meeting.VoiceMeetingActivity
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
class IMChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ImTestRig()
    private val manager = rig.manager

    @After
    fun tearDown() = rig.shutdown()

    private fun text(id: Int) = compose.activity.getString(id)

    /** Opens the one-to-one chat of the signed-in user with [peer], as the social tab hands it on. */
    private fun openChat(peer: String): String {
        val conversationId = runBlockingWithMainLooper { manager.getOneConversation(peer, 1) }!!.conversationID
        compose.setContent {
            IMChatScreen(conversationId, null, peer, "Peer", 1, onBack = {}, onNavigateToUserProfile = {}, onNavigateToGroupDetail = {})
        }
        // The screen reloads its page when marking the chat read changes the conversation; let that pass.
        repeat(3) {
            compose.waitForIdle()
            runBlockingWithMainLooper { manager.getHistory(conversationId, null, 1) }
        }
        compose.waitForIdle()
        return conversationId
    }

    /** Sends a custom message carrying [card] as the signed-in user, as the red-packet and meeting servers post them. */
    private fun sendCustom(card: JSONObject, recvID: String? = null, groupID: String? = null) {
        val sent = CountDownLatch(1)
        val message = Message().apply {
            contentType = 110
            createTime = System.currentTimeMillis()
            customElem = CustomElem().apply { data = card.toString() }
        }
        OpenIMClient.getInstance().messageManager.sendMessage(object : OnMsgSendCallback {
            override fun onError(code: Int, error: String?) = sent.countDown()
            override fun onSuccess(message: Message?) = sent.countDown()
            override fun onProgress(progress: Long) {}
        }, message, recvID, groupID)
        runBlockingWithMainLooper { sent.await(5, TimeUnit.SECONDS) }
    }

    private fun waitForText(value: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(value) > 0 }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(value: String) =
        onAllNodes(androidx.compose.ui.test.hasText(value)).fetchSemanticsNodes().size

    /** A typed text goes to the peer through the IM store and shows in the chat. */
    @Test
    fun u20TypedTextIsSentAndShown() {
        rig.signIn(86001)
        val conversationId = openChat("pgold_86002")

        compose.onNode(hasSetTextAction()).performTextInput("hello there")
        compose.onNodeWithText(text(R.string.action_send)).performClick()
        waitForText("hello there")

        val history = runBlockingWithMainLooper { manager.getHistory(conversationId, null, 20) }
        assertEquals(listOf("hello there"), history.map { manager.extractMessageContent(it) })
        assertEquals("pgold_86002", history.single().recvID)
    }

    /** In the Probe Smile chat a typed text also goes to the ProAI bridge, whose polled reply shows as Smile's. */
    @Test
    fun u20ProbeSmileAnswersThroughTheProAIBridge() {
        rig.on("/prozuul/aiChat/message", """{"data":{"request_id":"r-86071"}}""")
        rig.on("/prozuul/aiChat/poll", """{"data":{"has_content":true,"content":"Smile says hi"}}""")
        rig.signIn(86071)
        openChat("pgold_proai_smile")

        compose.onNode(hasSetTextAction()).performTextInput("price of gold?")
        compose.onNodeWithText(text(R.string.action_send)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Smile says hi") > 0 }
        assertEquals("price of gold?", JSONObject(rig.take("/prozuul/aiChat/message").body.readUtf8()).getString("message"))
        assertEquals("r-86071", JSONObject(rig.take("/prozuul/aiChat/poll").body.readUtf8()).getString("request_id"))
    }

    /** The newest page shows first; load more puts the older messages in front and hides itself at the start. */
    @Test
    fun u20LoadMoreBringsOlderHistory() {
        rig.signIn(86011)
        runBlockingWithMainLooper { repeat(25) { manager.sendTextMessage("m$it", recvID = "pgold_86012") } }
        openChat("pgold_86012")
        val list = compose.onNode(hasScrollToIndexAction())

        list.performScrollToIndex(0)
        compose.onNodeWithText("m5").assertExists()
        compose.onNodeWithText("m4").assertDoesNotExist()

        compose.onNodeWithText(text(R.string.im_load_more)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(text(R.string.im_load_more)) == 0 }
        list.performScrollToIndex(0)
        compose.onNodeWithText("m0").assertExists()
    }

    /** A long press on an own message copies its text, and deletes it from the chat. */
    @Test
    fun u20MessageMenuCopiesAndDeletes() {
        rig.signIn(86021)
        runBlockingWithMainLooper { manager.sendTextMessage("keep this", recvID = "pgold_86022") }
        openChat("pgold_86022")

        compose.onNodeWithText("keep this").performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.action_copy)).performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("keep this", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(text(R.string.copy_message), ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("keep this").performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.common_delete)).performClick()
        compose.onNodeWithText("keep this").assertDoesNotExist()
    }

    /** Tapping a red packet card opens the claim dialog; its Open claims the packet and shows the amount. */
    @Test
    fun u22RedPacketCardOpensClaimDialog() {
        rig.on("/im/probe/redpacket/claim", """{"code":0,"data":{"amount":8,"currency":"OZ"}}""")
        rig.signIn(86032)
        val card = JSONObject().put("type", "redpacket").put("redpacket_id", "rp-86").put("sender_name", "Alice")
            .put("currency", "OZ").put("message", "Happy new year")
        sendCustom(card, recvID = "pgold_86031")
        rig.signIn(86031)
        openChat("pgold_86032")

        compose.onNodeWithText("Happy new year").performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.rp_claim_from_format, "Alice")).assertExists()
        compose.onNodeWithText(text(R.string.rp_claim_open)).performClick()
        waitForText(compose.activity.getString(R.string.rp_claim_amount_format, 8, "OZ"))

        val body = JSONObject(rig.take("/im/probe/redpacket/claim").body.readUtf8())
        assertEquals("rp-86" to "pgold_86031", body.getString("redpacket_id") to body.getString("user_uid"))
    }

    /** A meeting card in a group chat joins its voice meeting as audience; the header shows the member count. */
    @Test
    fun u20MeetingCardJoinsTheGroupMeeting() {
        rig.on("/im/probe/meeting/join", """{"code":0,"data":{"joinUrl":"wss://sfu.example/r-86","token":"jt"}}""")
        rig.signIn(86041)
        val synced = CountDownLatch(1)
        OpenIMClient.getInstance().groupManager.syncGroup(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = synced.countDown()
            override fun onSuccess(data: String?) = synced.countDown()
        }, "g-86", "Readers", "pgold_86041", listOf("pgold_86042"))
        runBlockingWithMainLooper { synced.await(5, TimeUnit.SECONDS) }
        sendCustom(
            JSONObject().put("type", "meeting_invite").put("room_id", "r-86").put("host_nick", "Host").put("group_id", "g-86"),
            groupID = "g-86",
        )
        rig.signIn(86042)
        compose.setContent {
            IMChatScreen("sg_g-86", "g-86", null, "Readers", 3, onBack = {}, onNavigateToUserProfile = {}, onNavigateToGroupDetail = {})
        }
        waitForText(compose.activity.getString(R.string.im_group_member_count, 2))

        compose.onNodeWithText(text(R.string.im_meeting_join_voice)).performClick()
        var started: android.content.Intent? = null
        compose.waitUntil(5_000) { started = shadowOf(compose.activity).nextStartedActivity; started != null }
        assertEquals(VoiceMeetingActivity::class.java.name, started!!.component!!.className)
        assertEquals("r-86", started!!.getStringExtra(VoiceMeetingActivity.EXTRA_ROOM_ID))
        assertEquals("r-86", JSONObject(rig.take("/im/probe/meeting/join").body.readUtf8()).getString("room_id"))
    }

    /** A press on hold-to-talk released within a second is dropped as unclear, and nothing is sent. */
    @Test
    fun u20ShortRecordingIsDropped() {
        rig.signIn(86051)
        val conversationId = openChat("pgold_86052")

        compose.onNodeWithContentDescription(text(R.string.im_voice)).performClick()
        compose.onNodeWithText(text(R.string.im_hold_to_record)).performTouchInput { down(center); up() }
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text(R.string.im_err_voice_unclear) }
        assertEquals(0, runBlockingWithMainLooper { manager.getHistory(conversationId, null, 20) }.size)
    }

    /** An AI card carried in a message renders in the chat; confirming it writes its status to the card store. */
    @Test
    fun u20AiCardConfirmWritesTheStore() {
        val store = AiCardStore(rig.app, ExchangeNetworkModule.provideProAIChatApi(rig.exchange.retrofit))
        rig.app.aiCardStore = store
        rig.signIn(86062)
        sendCustom(
            JSONObject().put("type", "ai_card").put("subtype", "auth_card").put("cardId", "card-86").put("title", "Approve transfer")
                .put("expiresAt", System.currentTimeMillis() + 600_000).put("confirmLabel", "Approve it"),
            recvID = "pgold_86061",
        )
        rig.signIn(86061)
        openChat("pgold_86062")

        compose.onNodeWithText("Approve transfer").assertExists()
        compose.onNodeWithText("Approve it").performClick()
        compose.waitUntil(5_000) { store.statusMap.value["card-86"] == AiCardStatus.CONFIRMED }
        compose.onNodeWithText("Approve it").assertDoesNotExist()
    }
}

/** The IM chat reached as a user reaches it: from the launcher, through the first run and the Social tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class IMChatFromLauncherTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    private val exchange = ExchangeTestRig().apply { importWallet(); authManager.saveTokens("t", "r", 86081) }

    @After
    fun stop() {
        driver.close()
        exchange.shutdown()
    }

    /**
     * A Probe Smile reply, kept on the chat screen only, stays when the next message is sent (the reload that the
     * send sets off wrote its history page, which has no reply, over the shown list). No bridge answers here, so each
     * reply is the fallback. The chat opens from Smile's greeting in the conversation list, and shows it once.
     */
    @Test
    fun u20SmileReplyStaysWhenTheNextMessageIsSent() {
        val im = OpenIMClient.getInstance()
        val done = CountDownLatch(2)
        val callback = object : OnBase<String> {
            override fun onError(code: Int, error: String?) = done.countDown()
            override fun onSuccess(data: String?) = done.countDown()
        }
        im.login(callback, "pgold_proai_smile", "token")
        im.messageManager.sendMessage(object : OnMsgSendCallback {
            override fun onError(code: Int, error: String?) = done.countDown()
            override fun onSuccess(message: Message?) = done.countDown()
            override fun onProgress(progress: Long) {}
        }, im.messageManager.createTextMessage("Hi, I am Smile"), "pgold_86081", null)
        runBlockingWithMainLooper { done.await(5, TimeUnit.SECONDS) }
        val reply = driver.app.getString(R.string.im_err_ai_fallback)

        driver.launch()
        driver.passFirstRun()
        driver.click(driver.app.getString(R.string.nav_social))
        driver.waitFor("Hi, I am Smile")
        driver.click("Hi, I am Smile")
        for ((i, text) in listOf("first", "second").withIndex()) {
            compose.onNode(hasSetTextAction()).performTextInput(text)
            driver.click(driver.app.getString(R.string.action_send))
            compose.waitUntil(5_000) { compose.onAllNodesWithText(reply).fetchSemanticsNodes().size == i + 1 }
        }
        // Smile's stored greeting is on the page that each send reloads: it is shown once.
        assertEquals(1, compose.onAllNodesWithText("Hi, I am Smile").fetchSemanticsNodes().size)
    }

    /** The pinned Probe Smile Agent row opens Smile's chat, again after each Back (the IM answers come on the main thread). */
    @Test
    fun u20PinnedSmileRowOpensItsChatEachTime() {
        val send = driver.app.getString(R.string.action_send)
        driver.launch()
        driver.passFirstRun()
        driver.click(driver.app.getString(R.string.nav_social))
        repeat(6) {
            driver.waitFor("Probe Smile Agent")
            driver.click("Probe Smile Agent")
            driver.waitFor(send)
            compose.onNodeWithContentDescription(driver.app.getString(R.string.action_back)).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText(send).fetchSemanticsNodes().isEmpty() }
        }
    }
}
