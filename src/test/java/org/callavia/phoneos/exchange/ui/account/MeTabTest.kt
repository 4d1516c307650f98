/*
 * Launches the whole app through AppDriver, passes the first run and opens the Me tab from the
 * bottom bar to check where each row leads. Every HTTPS call reaches one HttpsTunnelServer, whose
 * handler records the request and answers from answers, keyed by path without the query. JSON-RPC
 * bodies get canned chain results, and every other request gets 404. Tests fill answers before
 * launching, because the tab starts loading as soon as it shows. Tests that change theme, line or
 * standardization settings set them back. closeApp closes the driver and then the server.
 */
package org.callavia.phoneos.exchange.ui.account

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.AppDriver
import org.callavia.phoneos.CallaViaApp
import org.callavia.phoneos.R
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.network.AccountUnbindFlags
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.HostSwitchManager
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.callavia.phoneos.ui.theme.ThemePreferences
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Me tab, opened from the launcher through the bottom bar, and what each of its rows does. The
 * app's https calls reach [server] (by host and path); the account is user [UID] of a new wallet.
 */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Wraps the empty compose rule; launching, clicking and waiting for text all go through it.
     */
    private val driver = AppDriver(compose)
    /**
     * A getter, so it reads driver.app each time; the cast assumes the app is a CallaViaApp.
     */
    private val app get() = driver.app as CallaViaApp
    /**
     * Written by the test thread and read inside the server's handler, hence a concurrent map and
     * a blocking queue.
     */
    private val answers = ConcurrentHashMap<String, String>()
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    private val server = HttpsTunnelServer { request ->
        requests += request
        // Reads a clone, so the recorded request's body stays unread; the PID test reads it later.
        val sent = request.body.clone().readUtf8()
        // A path listed in answers takes precedence over the JSON-RPC answers.
        val body = answers[request.path!!.substringBefore('?')] ?: when {
            // The chains' RPCs: one coin of each chain's own currency, no tokens.
            sent.contains("eth_getBalance") -> """{"jsonrpc":"2.0","id":1,"result":"0xde0b6b3a7640000"}"""
            sent.contains("\"jsonrpc\"") -> """{"jsonrpc":"2.0","id":1,"result":"0x${"0".repeat(64)}"}"""
            else -> null
        }
        // Any request with no answer gets a 404.
        body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }
    /**
     * Set by openMeTab or by driver.launch in the prediction test; back() before either throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<Activity>

    /**
     * Resolves string resources with format arguments, so taps match the text the app actually
     * shows.
     */
    private fun text(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    /** Scrolls the page to the first node with [label] (its text, else its content description) and taps it. */
    private fun tap(label: String) {
        // Waits up to 15 seconds for a node with this text or description; waitUntil throws on
        // timeout.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
        }
        val byText = compose.onAllNodesWithText(label)
        // Prefers a text match and falls back to content description only when no node has the
        // text.
        val node = if (byText.fetchSemanticsNodes().isNotEmpty()) byText.onFirst() else compose.onAllNodesWithContentDescription(label).onFirst()
        // Scrolls first, so rows lower on the page can be tapped too.
        node.performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun back() {
        // Goes through the activity's back dispatcher, just as a system back press would.
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** A wallet signed in as [UID] (unless [signedIn] is false), then the launcher, the first run and the Me tab. */
    private fun openMeTab(signedIn: Boolean = true) {
        // Generates a wallet only if none exists, so a wallet made beforehand, as in the badge
        // test, is kept.
        if (!app.walletManager.hasWallet()) runBlocking { app.walletManager.generateWallet() }
        answers["/prozuul/userProbe/userLogin/user/checkWalletBinding"] = """{"code":0,"data":{"bound":true,"userId":$UID}}"""
        answers["/prozuul/userProbe/userUser/getUserUserById/$UID"] = """{"code":1,"data":{"userId":$UID,"email":"me25@mail.example","isVerify":"2"}}"""
        // The tokens are saved through a separate AuthManager; the test relies on the app's own
        // manager reading them from the same store.
        if (signedIn) AuthManager(app, app.walletManager, OkHttpClient()).saveTokens("t-25", "r-25", UID, boundAccount = true)
        // Order matters: launch, pass the first run, then open the Me tab.
        scenario = driver.launch()
        driver.passFirstRun()
        driver.click(text(R.string.nav_mine))
        // The account's rows load apart and push the rows under them down: a tap while they move is lost.
        if (signedIn) driver.waitFor("me25@mail.example")
    }

    @After
    fun closeApp() {
        driver.close()
        server.close()
    }

    @Test
    fun advancedOpensSettings() {
        openMeTab()
        tap(text(R.string.account_advanced_expand_cd))
        tap(text(R.string.account_advanced_open_dev))
        driver.waitFor(text(R.string.settings_dark_mode))
    }

    @Test
    fun shortcutsOpenAssetsInviteNewsAndRewards() {
        answers["/prozuul/exAssetV3/exchangeUserAsset/assetStat"] = """{"code":1,"data":{"assetTotal":"12.5","assetCnyTotal":"84.5"}}"""
        answers["/prozuul/futures/orderProbe/publicInfoMarket/fxRates"] = """{"code":1,"data":{"USD/CNH":7.1}}"""
        answers["/prozuul/exOrderV3/orderManage/findExchangeUserAsset"] = """{"code":1,"data":[{"coinName":"USDT","available":5.0,"freeze":1.0}]}"""
        // count 7 is what the rewards page must show, and ME25 is what the invite page must show.
        answers["/prozuul/userProbe/userAccept/inviteInfo"] = """{"code":1,"data":{"count":7,"inviteCode":"ME25"}}"""
        answers["/prozuul/userProbe/userNewInfo/getPageUserNewInfo"] = """{"code":1,"data":[{"id":4,"title":"Listing news 25","createTime":1700000000000}]}"""
        openMeTab()
        tap(text(R.string.account_shortcut_assets))
        driver.waitFor("12.5")
        back()
        tap(text(R.string.account_shortcut_invite))
        driver.waitFor("ME25")
        back()
        tap(text(R.string.account_shortcut_news))
        driver.waitFor("Listing news 25")
        back()
        tap(text(R.string.account_shortcut_rewards))
        driver.waitFor("7")
    }

    @Test
    fun announcementShortcutCountsUnreadAndOpensListAndDetail() {
        // Two announcements, both unread, give "(2)" on the shortcut. After A is read, "(1)" is
        // expected.
        answers["/apk/phone-announcement.json"] = """{"announcements":[
            {"id":2501,"title":"Notice 25 A","content":"Body A","level":0,"publishAt":500},
            {"id":2502,"title":"Notice 25 B","content":"Body B","level":0,"publishAt":400}]}"""
        openMeTab()
        tap(text(R.string.account_shortcut_announcement) + " (2)")
        // The list loads on its own after the screen opens.
        driver.waitFor("Notice 25 A")
        driver.click("Notice 25 A")
        driver.waitFor("Body A")
        back()
        // Two backs: the first leaves the detail, the second leaves the list.
        back()
        driver.waitFor(text(R.string.account_shortcut_announcement) + " (1)")
    }

    @Test
    fun generalSwitchesThemeAndOpensLanguage() {
        openMeTab()
        tap(text(R.string.account_general_theme))
        // One tap on the theme row must switch to dark. The mode is then put back to light,
        // because ThemePreferences is held process-wide.
        assertEquals(ThemePreferences.MODE_DARK, ThemePreferences.themeMode.value)
        ThemePreferences.setThemeMode(app, ThemePreferences.MODE_LIGHT)
        tap(text(R.string.account_language_title))
        driver.waitFor(text(R.string.language_zh_cn))
    }

    @Test
    fun aboutOpensFeedbackShowsVersionAndLogsOut() {
        openMeTab()
        tap(text(R.string.account_about_feedback))
        driver.waitFor(text(R.string.feedback_submit))
        back()
        // Back on the Me tab, the version name must be visible.
        driver.waitFor(org.callavia.phoneos.core.Constants.APP_VERSION_NAME)
        tap(text(R.string.account_about_logout))
        // The dialog's button comes after the page's row of the same text.
        compose.onAllNodesWithText(text(R.string.account_logout_confirm_ok)).onLast().performClick()
        driver.waitFor(text(R.string.account_pid_not_logged_in))
        // After the confirm dialog, the repository must report no session.
        assertFalse(app.exchangeRepository.isLoggedIn())
    }

    @Test
    fun pidRowLooksUpTheOwnAccountId() {
        answers["/prozuul/userProbe/userLogin/user/resolvePidChallenge"] = """{"code":1,"data":{"challenge":"resolve-25","nonce":"n-25"}}"""
        // The PID is resolved in two calls, challenge then signature; 42025 is the pid the row
        // must show.
        answers["/prozuul/userProbe/userLogin/user/resolvePidBySign"] = """{"code":1,"data":{"status":"ok","pid":42025}}"""
        openMeTab()
        tap(text(R.string.account_pid_label))
        driver.waitFor("42025")
        // Drains the queue up to the sign request. The sequence ends at null, so first throws
        // NoSuchElementException if the request was never sent.
        val sent = generateSequence { requests.poll() }.first { it.path == "/prozuul/userProbe/userLogin/user/resolvePidBySign" }
        // The signed request must name the active wallet's address.
        assertTrue(sent.body.readUtf8().contains(app.walletManager.getWalletAddress(app.walletManager.getActiveAccountIndex())!!))
    }

    @Test
    fun fundPasswordIsSetAndKeptInTheVault() {
        answers["/prozuul/userProbe/userUser/initAssetPwd"] = """{"code":1,"data":null}"""
        openMeTab()
        tap(text(R.string.account_value_not_set))
        // Both text fields get the same value.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Secret25x")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Secret25x")
        driver.click(text(R.string.action_confirm))
        driver.waitFor(text(R.string.fund_pwd_success))
        // A new vault with a new KeyStoreManager reads the password back, so it must have been
        // stored where another instance can find it.
        assertEquals("Secret25x", FundPasswordVault(app, KeyStoreManager()).retrieve())
    }

    @Test
    fun subtotalsShowTheExchangeAndOnChainValuesInCny() {
        answers["/prozuul/exAssetV3/exchangeUserAsset/assetStat"] = """{"code":1,"data":{"assetTotal":"12.5","assetCnyTotal":"84.5"}}"""
        answers["/api/v1/price"] = """{"currency":"CNY","prices":{"PRO":{"value":"5"}}}"""
        openMeTab()
        // 84.50 from the exchange plus 5.00 on chain, one PRO priced at 5 CNY, gives the expected
        // ¥89.50.
        driver.waitFor("¥89.50")
    }

    @Test
    fun membershipShowsTheAgent() {
        answers["/prozuul/aiChat/agent/me"] = """{"code":1,"data":{"level_label":"Gold 25","login_streak":6}}"""
        openMeTab()
        driver.waitFor("Gold 25")
        // login_streak 6 must show through the streak format string.
        driver.waitFor(text(R.string.account_membership_streak_format, 6))
    }

    @Test
    fun lineSwitchSendsTheAccountToTheOtherLine() {
        openMeTab()
        tap(text(R.string.account_advanced_expand_cd))
        tap(text(R.string.dev_env_switch_title))
        driver.click(text(R.string.dev_env_switch_to_test))
        // After the switch, a new HostSwitchManager must read FALLBACK_ORIGIN, so the choice is
        // stored, not only held in memory.
        assertEquals(HostSwitchManager.FALLBACK_ORIGIN, HostSwitchManager(app).activeOrigin)
        // Waits for the user lookup for UID to go out under the other line's Host header.
        compose.waitUntil(15_000) {
            requests.any { it.getHeader("Host") == "auth.exchange.example" && it.path == "/prozuul/userProbe/userUser/getUserUserById/$UID" }
        }
        // Puts the primary origin back, since the switch persists beyond this test's managers.
        HostSwitchManager(app).setActiveOrigin(HostSwitchManager.PRIMARY_ORIGIN)
    }

    @Test
    fun standardizationSwitchTurnsItOff() {
        openMeTab()
        tap(text(R.string.account_advanced_expand_cd))
        tap(text(R.string.dev_std_toggle_title))
        // A new manager reads false, so the switch is stored. It is turned back on at once.
        assertFalse(WalletStandardizationManager(app).enabled)
        WalletStandardizationManager(app).enabled = true
    }

    @Test
    fun badgeRetriesTheSignIn() {
        // The wallet is made here, before openMeTab, so its address is known for marking;
        // openMeTab then keeps it.
        runBlocking { app.walletManager.generateWallet() }
        val address = app.walletManager.getWalletAddress(app.walletManager.getActiveAccountIndex())!!
        // The user left the exchange account before: the start gate signs nobody in.
        AccountUnbindFlags.mark(app, address)
        // The badge tap is expected to sign in with these challenge and login answers for UID.
        answers["/api/v1/auth/challenge"] = """{"code":0,"data":{"nonce":"n-25"}}"""
        answers["/api/v1/auth/probePhoneLogin"] =
            """{"code":0,"data":{"accessToken":"at-25","refreshToken":"r-25","user":{"id":$UID,"walletAddress":"$address"}}}"""
        // Skips saving tokens and skips waiting for the account's email.
        openMeTab(signedIn = false)
        tap(text(R.string.account_badge_not_logged_in))
        // The email appears only once the sign-in and the user lookup for UID have both succeeded.
        driver.waitFor("me25@mail.example")
    }

    /** The Me tab's route entry: the prediction tab's World Cup button opens the World Cup markets. */
    @Test
    fun predictionTabOpensTheWorldCupMarkets() {
        answers["/prozuul/exAssetV3/worldcup/matches"] = """{"code":1,"data":[{"id":25,"stage":"group","status":"upcoming","kickoffAt":1781467200000,
            "teamA":{"name":"Brazil","flag":"B"},"teamB":{"name":"Japan","flag":"J"},
            "outcomes":[{"outcomeCode":"A_WIN","label":"Brazil win 25","odds":2.5}]}]}"""
        // Launches without openMeTab; this path needs no wallet or session.
        scenario = driver.launch()
        driver.passFirstRun()
        driver.click(text(R.string.exchange_tab_prediction))
        driver.click(text(R.string.btn_world_cup_prediction))
        driver.waitFor("Brazil win 25")
    }

    private companion object {
        /**
         * Used both as the signed-in user and inside the answered paths, so the two must stay the
         * same.
         */
        const val UID = 2501L
    }
}
