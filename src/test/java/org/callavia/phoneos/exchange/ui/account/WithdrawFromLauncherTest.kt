package org.callavia.phoneos.exchange.ui.account

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.callavia.phoneos.AppDriver
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.testing.HttpsTunnelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * From the launcher: Trade → Assets → USDT → Withdraw, the confirm dialog, the fund password
 * dialog, the POST. The screen is wider than the platform's preferred dialog width (320 dp), so
 * both dialogs are floating windows measured as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WithdrawFromLauncherTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val driver = AppDriver(compose)
    private val rig = ExchangeTestRig().apply { importWallet(); authManager.saveTokens("t", "r", 77) }

    @After
    fun stop() {
        driver.close()
        rig.shutdown()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Launcher → first run → Trade → the USDT row, then its [action] button. */
    private fun openUsdtAction(action: Int) {
        driver.launch()
        driver.passFirstRun()
        driver.click(driver.app.getString(R.string.nav_trade))
        driver.waitFor("USDT")
        driver.click("USDT")
        compose.onAllNodesWithText(driver.app.getString(action)).onFirst().performScrollTo().performClick()
    }

    @Test
    fun withdrawPassesTheConfirmAndFundPasswordDialogsAndPostsTheTypedAddressAndAmount() {
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"USDT","available":50.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage",
            """{"code":200,"data":[{"id":3,"coinName":"USDT","chainType":"5","withdrawFee":1.5}]}""")
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin", ok("true"))
        val address = "0xabababababababababababababababab00c0FFEE"

        openUsdtAction(R.string.account_assets_action_withdraw)
        driver.waitFor(driver.app.getString(R.string.withdraw_address_label))
        type(driver.app.getString(R.string.withdraw_address_label), address)
        type(driver.app.getString(R.string.withdraw_amount_label), "10")
        driver.waitFor("8.5 USDT")
        // The balance loads apart from the fee; a withdraw before it gets "余额不足" and no dialog.
        driver.waitFor(driver.app.getString(R.string.withdraw_available_format, "50", "USDT"))
        compose.onNode(hasText(driver.app.getString(R.string.withdraw_title)) and hasClickAction()).performScrollTo().performClick()
        // The confirm dialog asks for the address's last six characters again.
        driver.waitFor("再输入接收地址末 6 位")
        type("再输入接收地址末 6 位", "c0FFEE")
        driver.click("确认提币")
        // The fund password gate: typed, without keeping it behind biometrics.
        driver.waitFor("请输入 8-16 位资金密码")
        type("请输入 8-16 位资金密码", "Pwd12345")
        compose.onNode(isToggleable()).performClick()
        driver.click("确认")

        val sent = JsonParser.parseString(rig.take("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin").body.readUtf8()).asJsonObject
        assertEquals(address, sent["toAddress"].asString)
        assertEquals(10.0, sent["amount"].asDouble, 0.0)
    }

    /** From the launcher: Trade → Assets → USDT → History; deposit and SHKD extract amounts show without their trailing zeros. */
    @Test
    fun historyShowsTheAmountsOfDepositsAndExtracts() {
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"USDT","available":50.0}]"""))
        rig.on("GET", "/prozuul/exAssetV3/exchangeDepositOperatin/getPageExchangeDepositOperatin",
            ok("""[{"id":1,"coinName":"USDT","amount":4.25,"status":3}]"""))
        HttpsTunnelServer { MockResponse().setBody("""{"code":200,"data":{"list":[{"outOrderNo":"X1","coin":"SHKD","score":"30.00000000"}]}}""") }.use {
            openUsdtAction(R.string.account_assets_action_history)
            // Once shown, the screen ends its loading state half a second after it asks (TransactionHistoryViewModel).
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            driver.waitFor("4.25 USDT")
            driver.click(driver.app.getString(R.string.transaction_history_screen_shkd_extract))
            driver.waitFor("30 SHKD")
        }
    }
}
