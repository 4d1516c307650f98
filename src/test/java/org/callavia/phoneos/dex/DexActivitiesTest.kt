package org.callavia.phoneos.dex

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dex activities that need no injection, started as the app starts them, driven through their screens. */
@Config(qualifiers = "w420dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class DexActivitiesTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs [block] on [cls] started with [extras]; the activity is closed afterwards, so one screen is shown at a time. */
    private fun launch(cls: Class<out Activity>, vararg extras: Pair<String, Any>, block: (Activity) -> Unit = {}) {
        val intent = Intent(app, cls).apply { extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v.toString()) } }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            compose.waitForIdle()
            block(activity)
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The next activity the app started: its class and its string extras. */
    private fun started(): Pair<String, Map<String, String?>> {
        val i = shadowOf(app).nextStartedActivity ?: error("nothing was started")
        return i.component!!.className.substringAfterLast('.') to (i.extras?.keySet()?.associateWith { i.getStringExtra(it) } ?: emptyMap())
    }

    private fun assertRoom(humanId: String?, brief: String?) =
        assertEquals("TradingRoomActivity" to listOfNotNull(humanId?.let { "human_id" to it }, brief?.let { "brief" to it }).toMap(), started())

    /** The room shows the human, the symbol and the brief as the first user line, answers from the book, and back finishes. */
    @Test
    fun tradingRoomTalksAboutTheSymbolFromItsBook() {
        launch(TradingRoomActivity::class.java, "human_id" to "hecong", "symbol" to "ETH-PERP", "brief" to "仓位怎么调") { room ->
            listOf("何聪", "● LIVE", "ETH-PERP", "我: 仓位怎么调").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNode(hasSetTextAction()).performTextInput("现在呢")
            click("发送")
            compose.onNodeWithText("我: 现在呢").assertExists()
            compose.onNodeWithText("何聪: ETH-PERP 买一 65189.5 / 卖一 65190.0, 价差 0.50。").assertExists()
            click("←")
            assertTrue(room.isFinishing)
        }
    }

    /** The picker opens the chosen human's room and closes; the detail page summons its human. */
    @Test
    fun pickerAndDetailSummonTheirHuman() {
        launch(SummonPickerActivity::class.java) { picker ->
            click("小美 · 跨链套利官")
            assertRoom("xiaomei", null)
            assertTrue(picker.isFinishing)
        }
        launch(HumanDetailActivity::class.java, "human_id" to "hecong") {
            click("召唤 何聪 24h 服务")
            assertRoom("hecong", null)
            click("🤖 AI 跟单 Bot")
            assertRoom(null, "开启 AI 跟单")
        }
    }

    /** A vault's roadshow briefs its human; toolbox tiles start their activity with their string extras. */
    @Test
    fun vaultRoadshowAndToolboxTilesOpenTheirTargets() {
        launch(VaultDetailActivity::class.java, "vault_id" to "hecong-mm-perp") {
            click("让 何聪 视频路演这个策略 🎬")
            assertRoom("hecong", "何聪·永续做市 策略逻辑 + 回撤来源")
        }
        launch(FinanceToolboxActivity::class.java) {
            click("幸运转盘")
            assertEquals("LuckyWheelActivity" to emptyMap<String, String?>(), started())
            click("召唤数字交易员")
            assertRoom("xiaocheng", null)
        }
    }

    /** Each page's ask button opens the room with its human and brief. */
    @Test
    fun pagesBriefTheRoom() {
        data class Case(val cls: Class<out Activity>, val tap: String, val humanId: String, val brief: String)
        listOf(
            Case(AcademyActivity::class.java, "📗 资金费率怎么看", "hecong", "讲一课: 资金费率怎么看"),
            Case(EarnActivity::class.java, "BTC 网格量化 · 量化", "xiaocheng", "BTC 网格量化 年化 28.4% 适合我吗"),
            Case(GasSponsorActivity::class.java, "没 gas 也能先动起来 ⛽", "zhangsan", "gas 是什么 + 为什么我能先帮你垫"),
            Case(GovernanceActivity::class.java, "提案看不懂? 治理官翻成人话 🗳", "lisi", "最近 3 条治理提案 哪条最值得我关注+怎么投"),
            Case(GuardianCenterActivity::class.java, "🛡 小华", "xiaohua", "如果我丢了手机, 小华 怎么帮我恢复钱包"),
            Case(LimitedCampaignActivity::class.java, "冲一波", "xiaoxia", "这期瓜分活动 我还能多分多少 怎么冲"),
            Case(LuckyWheelActivity::class.java, "和小影聊一聊", "xiaoying", "我今天手气怎么样 抽到啥了"),
            Case(OtcOnrampActivity::class.java, "闪电兑", "xiaoxia", "闪电兑 ¥7.21 买 USDT 靠谱吗 (完成率 98%)"),
            Case(PredictionRoomActivity::class.java, "小橙 研判 ▸", "xiaocheng", "BTC 15 分钟内涨还是跌? 陪我看倒计时"),
            Case(SpendCardActivity::class.java, "AI 账单简报", "xiaoxia", "最近 3 笔消费: 星巴克 ¥38.00、滴滴出行 ¥26.50、盒马 ¥152.30 帮我看看花在哪了"),
        ).forEach { c ->
            launch(c.cls) {
                click(c.tap)
                assertRoom(c.humanId, c.brief)
            }
        }
    }

    /** The campaign shows the pro-rata share of the done tasks' tickets and the countdown. */
    @Test
    fun campaignShowsItsShareAndCountdown() = launch(LimitedCampaignActivity::class.java) {
        compose.onNodeWithText("我的奖券 15 张 · 预计可分 \$31.25 · 任务完成 50%").assertExists()
        compose.onNodeWithText("剩余 2天 05:42:00").assertExists()
    }

    /** A vote is marked on the screen only; a guaranteed transfer and a spoken order hand on to the room. */
    @Test
    fun demoActionsVoteTransferAndSpeak() {
        launch(GovernanceActivity::class.java) {
            val voted = compose.onAllNodesWithText("已投 赞成 ✓").fetchSemanticsNodes().size
            compose.onAllNodesWithText("赞成")[0].performClick()
            click("确定")
            compose.onAllNodesWithText("已投 赞成 ✓").assertCountEquals(voted + 1)
            assertNull(shadowOf(app).nextStartedActivity)
        }
        launch(TransferActivity::class.java, "peer_name" to "张三", "guarantee" to true) {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("12")
            click("发起担保转账")
            compose.onNodeWithText("向 张三 转 12 USDT").assertExists()
            click("找数字店长跟我讲")
            assertRoom("xiaoxia", null)
        }
        launch(VoiceTradeActivity::class.java) {
            click("🎙")
            click("🔴")
            click("确认下单")
            assertRoom("xiaocheng", "买 100U BTC永续 5x 下单确认")
        }
    }

    /** The team invite and the call card go out through the system share sheet with their text. */
    @Test
    fun inviteAndCallCardAreShared() {
        fun sharedText(): String {
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        launch(GroupQuestActivity::class.java) {
            click("📣  喊队友进队(人越多分越多)")
            assertTrue(sharedText().endsWith("邀请码 PROBE-TEAM · https://app.example/d"))
        }
        launch(ShareCardActivity::class.java, "human_id" to "xiaomei", "symbol" to "ETH", "read" to "回落中", "lean" to "down") {
            compose.onNodeWithText("小美 · 跨链套利官").assertExists()
            compose.onNodeWithText("看跌").assertExists()
            click("分享出去")
            assertEquals("小美 对 ETH 的研判: 看跌 — 回落中\nhttps://app.example/d", sharedText())
        }
    }

    /** Each step's button opens its target with its extras; the last one ends the guide. */
    @Test
    fun onboardingStepsOpenTheirTargetsAndTheLastEndsTheGuide() = launch(OnboardGuideActivity::class.java) { guide ->
        click("进交易室")
        assertEquals("TradingRoomActivity" to mapOf("human_id" to "xiaocheng", "symbol" to "BTC-PERP"), started())
        click("去签到")
        assertEquals("DailyCheckinActivity" to emptyMap<String, String?>(), started())
        click("开始使用")
        assertTrue(guide.isFinishing)
    }

    /** The showcase draws one card per dex message type through the dispatcher. */
    @Test
    fun showcaseDrawsTheDexCards() = launch(DexShowcaseActivity::class.java) {
        (219..223).forEach { compose.onNodeWithText("ct=$it", substring = true).assertExists() }
        compose.onNodeWithText("已成交").assertExists()
        compose.onAllNodesWithText("不支持的消息类型", substring = true).assertCountEquals(0)
    }
}
