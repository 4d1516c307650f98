/*
 * Builds the injected dex screens directly and feeds them what their activities would pass in.
 * Data comes from the app's ProAI repository, which reads from the rig's local server, so each
 * rig.on stub must be registered before the repository call that needs it. Every test resolves its
 * repository calls with runBlocking before setContent, so the screens receive settled values. A
 * mutableStateOf index then switches between several screens inside one setContent, and local
 * counters or lists record the callbacks. Activity starts are read back from the Robolectric
 * shadow of the application.
 */
package org.callavia.phoneos.dex

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The screens of the injected dex activities. Their activities cannot be injected until the app's
 * component is in the build, so each screen gets what its activity hands it: the ProAI answers come
 * from a local server through the app's exchange line, read by the app's own repository.
 */
@Config(qualifiers = "w420dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class DexInjectedScreensTest {

    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a fresh instance per test, so each test gets its own rig, and stop() shuts it
     * down afterwards.
     */
    private val rig = ExchangeTestRig()
    /**
     * Built from the rig's context, retrofit and authManager, so every call this repository makes
     * lands on the stubs registered through rig.on.
     */
    private val proai = ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager)

    @After
    fun stop() = rig.shutdown()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The agent card gives the check-in streak and its rewards, the plaza's card and the unlocked badges. */
    @Test
    fun agentCardDrivesCheckinPlazaAndAchievements() {
        rig.authManager.saveTokens("t", "r", 77)
        // login_streak 8 is the streak handed to the check-in screen; level_label and agent_level
        // later show on the plaza as "Beta · Lv.2".
        rig.on("GET", "/prozuul/aiChat/agent/me", ok("""{"level":"beta","level_label":"Beta","agent_level":2,"xp":40,"login_streak":8,"total_trades":1}"""))
        // Nullable result; the check-in screen is given agent?.loginStreak, and the other two
        // screens receive the object as it is.
        val agent = runBlocking { proai.getAgentInfo() }
        // Assigning this recomposes the when below, so one compose rule shows three screens in
        // turn.
        var screen by mutableStateOf(0)
        var chats = 0
        compose.setContent {
            when (screen) {
                0 -> DailyCheckinScreen(streak = agent?.loginStreak, onClose = {}, onOpenChat = { chats++ })
                1 -> HumanPlazaScreen(myAgent = agent, onBack = {})
                else -> AchievementsScreen(agent, loaded = true, onClose = {})
            }
        }
        // The first week pays 240; from day 8 on each day pays at least 30.
        compose.onNodeWithText("已连签 8 天 · 累计 270 分").assertExists()
        // Signing on day 9 adds 30, taking the total from 270 to 300 and the streak from 8 to 9.
        click("签到 +30 分")
        compose.onNodeWithText("已连签 9 天 · 累计 300 分").assertExists()
        compose.onNodeWithText("今日已签到").assertExists()
        click("问问小夏")
        // One tap on the chat button means exactly one onOpenChat call.
        assertEquals(1, chats)

        screen = 1
        compose.onNodeWithText("Beta · Lv.2").assertExists()
        click("1. 小橙 · 现货陪伴官")
        // The plaza starts the room itself rather than going through a callback;
        // nextStartedActivity consumes that start and its human_id extra names the tapped human.
        assertEquals("xiaocheng", shadowOf(app).nextStartedActivity.getStringExtra("human_id"))

        screen = 2
        // The count is worked out from the same agent object, passed with loaded = true.
        compose.onNodeWithText("已点亮 4 / 9 个成就(基于真实数据)").assertExists()
        compose.onNodeWithText("🏆 资深收藏家").assertExists()
    }

    /** The DCA plans, the invite stats and the airdrop balance fill their screens and hand on their briefs. */
    @Test
    fun plansInvitesAndAirdropsFillTheirScreens() {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("GET", "/prozuul/aiChat/dca/plans", ok("""[{"id":1,"symbol":"BTC","amount":100,"frequency":"weekly","active":true,"total_invested":400,"total_trades":4}]"""))
        rig.on("GET", "/prozuul/aiChat/invite/stats", ok("""{"total_invited":5,"total_reward_earned":12.5}"""))
        rig.on("GET", "/prozuul/aiChat/airdrop/balance", ok("""{"available":120,"total_earned":300}"""))
        rig.on("GET", "/prozuul/aiChat/airdrop/history", ok("""[{"event_key":"signup","amount":"50","status":1}]"""))
        // plans is passed on as it is, while invites and airdrop are asserted non-null, so a
        // failed stub stops the test here rather than in the screen.
        val plans = runBlocking { proai.getDcaPlans() }
        val invites = runBlocking { proai.getInviteStats() }!!
        val airdrop = runBlocking { proai.getAirdropBalance() }!!
        var screen by mutableStateOf(0)
        val briefs = mutableListOf<String>()
        compose.setContent {
            when (screen) {
                0 -> DcaButlerScreen(plans = plans, onClose = {}, onOpenChat = { briefs += it })
                1 -> InviteCenterScreen(invited = invites.totalInvited, reward = invites.totalRewardEarned, onClose = {})
                else -> RewardsCenterScreen(airdrop.balance, airdrop.totalEarned, airdrop.recent, false, invites.totalInvited,
                    invites.totalRewardEarned, onClose = {}, onGuide = { briefs += it })
            }
        }
        // 400 invested over 4 trades gives the 100.00U average per buy; "weekly" is shown as 每周.
        compose.onNodeWithText("累计投入 400.00U · 4 笔 · 每笔均 100.00U").assertExists()
        click("BTC · 每周 100U")
        // removeLast both checks and drops the newest brief, so later assertions see only briefs
        // added after this one.
        assertEquals("我的 BTC 每周定投 100U 要不要调整", briefs.removeLast())

        screen = 1
        // 5 invited falls in the 白银 tier, and the screen asks for 5 more before the next tier.
        compose.onNodeWithText("🏅 你是 白银 邀请官").assertExists()
        compose.onNodeWithText("已邀 5 人 · 再邀 5 人升级解锁更高返佣").assertExists()
        click("📤  一键邀请好友(微信/TG/社区)")
        // The invite goes out through a chooser, so the shared text sits in the wrapped
        // EXTRA_INTENT, not in the chooser itself.
        val chooser = shadowOf(app).nextStartedActivity
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://invite.example/d"))

        screen = 2
        compose.onNodeWithText("我的积分(真实)").assertExists()
        // The history amount arrives as the string "50" and is shown with a plus sign.
        compose.onNodeWithText("+50").assertExists()
        compose.onNodeWithText("已邀请 5 人 · 邀请累计赚 12.50 分").assertExists()
        click("不会做?让数字店长视频带你赚分 🎬")
        // onGuide hands on only a human id, not a sentence.
        assertEquals("xiaoxia", briefs.removeLast())
    }

    /** The check-up scores the holdings, the brief carries the holding sentence, and sample alerts brief their human. */
    @Test
    fun checkupBriefAndAlertsHandOnTheirBriefs() {
        var screen by mutableStateOf(0)
        val briefs = mutableListOf<String>()
        compose.setContent {
            when (screen) {
                // BTC is 6000 of a 10,000 total, so the largest holding is 60%; the 2 reappears as
                // the open-order count in the brief.
                0 -> AssetCheckupScreen(listOf(RealHolding("BTC", 0.1, 6000.0), RealHolding("USDT", 4000.0, 4000.0)), 10_000.0, false, 2, {}, { briefs += it })
                1 -> AssetCheckupScreen(emptyList(), 0.0, true, -1, {}, {})
                2 -> DailyBriefScreen("总资产约 \$10.00", {}, { briefs += it })
                else -> WatchAlertScreen(realAlerts = emptyList(), onClose = {}, onBrief = { h, q -> briefs += "$h: $q" })
            }
        }
        // With 60% in one holding the score is 68, the same value DexLogic.healthScore gives for
        // 60.
        compose.onNodeWithText("健康分 68").assertExists()
        compose.onNodeWithText("最大持仓过半, 建议分散").assertExists()
        click("让数字官给调仓建议")
        assertEquals("我的资产体检 68 分: 总资产 \$10,000.00, 最大持仓占 60%, 挂单 2 笔, 给我调仓建议", briefs.removeLast())

        screen = 1
        // With no holdings the screen shows a login prompt and no score at all.
        compose.onNodeWithText("登录交易所账户后, 这里体检你的真实资产。").assertExists()
        compose.onNodeWithText("健康分", substring = true).assertDoesNotExist()

        screen = 2
        compose.onNodeWithText("总资产约 \$10.00").assertExists()
        click("让小橙讲讲")
        // Only the prefix is checked, because the brief goes on after the quoted market line.
        assertTrue(briefs.removeLast().startsWith("帮我解读今天的早报: 总资产约 \$10.00 行情 BTC-PERP 65189.42 (+2.3%)"))

        screen = 3
        // With no real alerts the screen falls back to sample alerts; onBrief gets the human id
        // and the question, joined here as "h: q".
        compose.onNodeWithText("  我的提醒(示例 · 你还没设过真实提醒)").assertExists()
        click("🔔 小橙 盯到了: BTC 突破 \$70,000")
        assertEquals("xiaocheng: BTC 突破 \$70,000 触发原因 + 操作建议", briefs.removeLast())
    }
}
