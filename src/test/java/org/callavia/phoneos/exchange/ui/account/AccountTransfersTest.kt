/*
 * Drives the deposit, withdraw, internal, fiat, C2C and history view models against an
 * ExchangeTestRig built with routeAllHosts = true. Each test checks the view model's state and the
 * request bodies the rig recorded. session saves user 77 before every test, so calls that carry
 * the user are expected to carry 77. body(path) takes the recorded request for a path and parses
 * it as JSON. Only the last test hosts Compose content, in the rule's ComponentActivity.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Deposit, withdraw, transfers and history, each through its view model against the exchange on this machine. */
@RunWith(RobolectricTestRunner::class)
class AccountTransfersTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig(routeAllHosts = true)
    /**
     * Read once at construction and shared by every view model a test builds.
     */
    private val repo = rig.repository

    /**
     * Runs after field initialisation, so the rig already exists.
     */
    @Before
    fun session() = rig.authManager.saveTokens("t", "r", 77)

    @After
    fun stop() = rig.shutdown()

    /**
     * Throws if the recorded body is not a JSON object.
     */
    private fun body(path: String) = JsonParser.parseString(rig.take(path).body.readUtf8()).asJsonObject

    /** The coin's chain comes from its deposit config and the address is fetched for that chain. */
    @Test
    fun depositShowsTheAddressOfTheCoinsChain() {
        // chainType is the string "8", but state must hold the number 8, so the chain is expected
        // to be parsed from the deposit config.
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":3,"coinName":"OZ","chainType":"8","minDeposit":2.5}]}""")
        rig.on("POST", "/prozuul/exAssetV3/exchangeWalletAddress/getExchangeWalletAddressByUserId", ok("\"0xDEPOSIT\""))
        rig.on("GET", "/prozuul/exAssetV3/exchangeDepositOperatin/getPageExchangeDepositOperatin", ok("""[{"id":1,"coinName":"OZ","amount":4.0}]"""))

        val vm = DepositViewModel(repo)
        vm.load("OZ")
        // The chain, the address and the history arrive from separate calls, so the wait covers
        // all three.
        until("the address of chain 8 and the history") {
            vm.state.value.let { it.selectedChain == 8 && it.depositAddress == "0xDEPOSIT" && it.history.isNotEmpty() }
        }
        val s = vm.state.value
        assertEquals(2.5, s.currentMinDeposit, 0.0)
        assertEquals(listOf(4.0), s.history.map { it.amount })
    }

    /**
     * The address tail is typed again before the fund password is asked; the withdrawal goes out
     * with the coin's id and fee, a fund-password code opens the reset prompt, and a Solana address
     * passes the SOL network's check.
     */
    @Test
    fun withdrawConfirmsTheTailThenSendsAndReportsFundPasswordCodes() {
        // Two answers on the same path: the first withdrawal must be accepted and the second must
        // get code 10513. The test relies on the rig answering them in the order they were
        // registered.
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"USDT","available":50.0}]"""))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":9,"coinName":"USDT","withdrawFee":1.5}]}""")
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin", ok("true"))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin", """{"code":10513,"message":"locked"}""")

        val vm = WithdrawViewModel(repo)
        vm.load("USDT")
        // Balance and coin id come from separate calls, so the wait checks both.
        until("the balance and coin config") { vm.state.value.availableBalance == 50.0 && vm.state.value.coinId == 9 }
        // 2 + 34 + 6 = 42 characters, ending in the mixed-case tail "c0FFEE". Confirming it with
        // "c0ffee" below is expected to pass, so the tail check ignores case.
        val address = "0x" + "ab".repeat(17) + "c0FFEE"
        vm.updateAddress(address)
        vm.updateAmount("10")
        // The dialog is asserted right after the call, with no wait, so opening it is expected to
        // be synchronous.
        vm.requestConfirm()
        assertTrue(vm.state.value.showConfirmDialog)
        vm.updateConfirmTail("c0ffee")
        // A correct tail leads to the fund-password prompt rather than straight to sending.
        vm.confirmAndSubmit()
        assertTrue(vm.state.value.pendingFundPwd)

        // The password is supplied only here; the recorded body below comes from this call.
        vm.submitWithdraw("Pwd12345")
        until("the withdrawal to be accepted") { vm.state.value.success != null }
        val sent = body("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin")
        assertEquals(address, sent["address"].asString)
        // Coin id 9 comes from the coin config, not from the balance answer.
        assertEquals(9, sent["coinId"].asInt)
        // A successful withdrawal clears the address, so it is typed again for the second attempt.
        assertEquals("", vm.state.value.address)

        vm.updateAddress(address)
        vm.updateAmount("1")
        vm.submitWithdraw("Pwd12345")
        // Code 10513 must land in fundPwdErrCode while error stays null.
        until("the fund password code") { vm.state.value.fundPwdErrCode == 10513 }
        assertNull(vm.state.value.error)

        // On the SOL network, a base58 address passes requestConfirm with no error.
        vm.selectChain("SOL")
        vm.updateAddress("7EcDhSYGxXyscszYEp35KHN8vvw3svAuLKTzXwCFLtV")
        vm.requestConfirm()
        assertNull(vm.state.value.error)
        assertTrue(vm.state.value.showConfirmDialog)

        // An address pasted with a trailing space is confirmed by its own last six characters.
        vm.updateAddress("7EcDhSYGxXyscszYEp35KHN8vvw3svAuLKTzXwCFLtV ")
        vm.requestConfirm()
        vm.updateConfirmTail("wCFLtV")
        vm.confirmAndSubmit()
        assertNull(vm.state.value.confirmError)
        assertTrue(vm.state.value.pendingFundPwd)
    }

    /** An internal transfer names both accounts and the user. */
    @Test
    fun internalTransferSendsBothAccounts() {
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe", ok("true"))
        val vm = InternalTransferViewModel(repo)
        // Arguments in order: coin, from account, to account, amount.
        vm.transfer("USDT", "spot", "fiat", 3.0)
        until("the transfer result") { vm.state.value.success != null }
        val sent = body("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe")
        assertEquals("spot", sent["fromAccount"].asString)
        assertEquals("fiat", sent["toAccount"].asString)
        assertEquals(77L, sent["userId"].asLong)
    }

    /** The fiat balance loads, a transfer goes out in the chosen direction, and balances reload. */
    @Test
    fun fiatTransferSendsTheDirectionAndReloads() {
        rig.on("POST", "/prozuul/fiatProbe/fiatUserAsset/queryFiatUserAssetListInit", ok("""[{"coinName":"CNY","coinId":4,"available":20.0}]"""))
        rig.on("POST", "/prozuul/fiatProbe/fiatAssetTransOperatin/userAssetTrans", ok("true"))
        val vm = FiatTransferViewModel(repo)
        vm.load(null)
        until("the fiat balance") { vm.state.value.availableBalance == 20.0 }
        vm.toggleDirection()
        // The toggle comes before setMax; submit then sends the amount setMax chose.
        vm.setMax()
        vm.submit()
        until("the transfer result") { vm.state.value.success != null }
        // The transfer's fields travel RSA-encrypted in one aesToken.
        assertTrue(rig.take("/prozuul/fiatProbe/fiatAssetTransOperatin/userAssetTrans").requestUrl!!.queryParameter("aesToken")!!.isNotEmpty())
        // One toggle leaves transType at 1, and success clears the amount field.
        assertEquals(1, vm.state.value.transType)
        assertEquals("", vm.state.value.amount)
        // Scans every request the rig recorded for a call to the balance path.
        until("the balances to reload") { rig.requests.any { it.requestUrl!!.encodedPath == "/prozuul/fiatProbe/fiatUserAsset/queryFiatUserAssetListInit" } }
    }

    /** A C2C transfer checks the recipient's KYC first; a verified recipient gets the coins. */
    @Test
    fun c2cTransferRefusesUnverifiedRecipientsAndSendsToVerifiedOnes() {
        // User 88 answers isVerify "0" and user 99 answers "2"; only 88 is expected to be refused.
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/88", ok("""{"userId":88,"isVerify":"0"}"""))
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/99", ok("""{"userId":99,"isVerify":"2"}"""))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe", ok("true"))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"SUSD","available":1.5}]"""))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/queryC2CList", ok("""[{"id":5,"userId":77,"toUserId":99,"coinName":"SUSD","amount":"2"}]"""))

        val vm = C2CTransferViewModel(repo, rig.api, rig.authManager)
        // Arguments in order: coin, amount, recipient id as text, a fourth text (empty here,
        // "gift" below), and the fund password.
        vm.executeC2CTransfer("SUSD", 2.0, "88", "", "Pwd12345")
        until("the KYC refusal") { vm.state.value.error != null }
        assertEquals("收款人未完成实名认证，无法接收转账", vm.state.value.error)

        vm.executeC2CTransfer("SUSD", 2.0, "99", "gift", "Pwd12345")
        // The balance stays text, "1.5", after the reload that follows a success, so the wait
        // needs both conditions.
        until("the transfer and the new balance") { vm.state.value.success != null && vm.state.value.availableBalance == "1.5" }
        val sent = body("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe")
        assertEquals("c2c", sent["type"].asString)
        // The id given as text "99" must be sent as the number 99.
        assertEquals(99L, sent["toUserId"].asLong)

        // Opening the records is expected to show them and load the single entry answered for this
        // coin.
        vm.openRecords("SUSD")
        until("the records") { vm.state.value.records.size == 1 }
        assertTrue(vm.state.value.showRecords)
    }

    /** Deposits, withdrawals and SHKD extracts fill their own tabs. */
    @Test
    fun historyFillsDepositsWithdrawalsAndExtracts() {
        rig.on("GET", "/prozuul/exAssetV3/exchangeDepositOperatin/getPageExchangeDepositOperatin", ok("""[{"id":1,"coinName":"OZ","amount":1.0}]"""))
        rig.on("GET", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/getPageExchangeWithdrewtOperatin", ok("""[{"id":2,"coinName":"USDT","amount":2.0},{"id":3,"coinName":"USDT","amount":3.0}]"""))
        // Extract records come from a separate route, answered as a raw code-200 body with the
        // rows under data.list.
        rig.on("GET", "/proai/aitv/progold/extract/records", """{"code":200,"data":{"list":[{"outOrderNo":"X1","score":"12"}]}}""")
        val vm = TransactionHistoryViewModel(repo)
        vm.loadHistory()
        until("all three lists") {
            vm.state.value.let { it.deposits.size == 1 && it.withdrawals.size == 2 && it.shkdExtracts.size == 1 }
        }
        assertEquals("12", vm.state.value.shkdExtracts[0].score)
    }

    /** Extracts without an order number list side by side, a whole score keeps its zeros, and a failed list is reported. */
    @Test
    fun historyScreenListsExtractsAndReportsAFailedList() {
        // Only the extract route is registered, and the test expects the unanswered deposit list
        // to set error while the extracts still load.
        rig.on("GET", "/proai/aitv/progold/extract/records", """{"code":200,"data":{"list":[{"score":"100"},{"score":"2.50"}]}}""")
        val vm = TransactionHistoryViewModel(repo)
        compose.setContent { TransactionHistoryScreen(coinName = null, onBack = {}, viewModel = vm) }
        until("the extracts, the failed deposits and the end of the load") {
            vm.state.value.shkdExtracts.size == 2 && vm.state.value.error != null && !vm.state.value.isLoading
        }
        // Lets composition settle so the toast raised for the error can be checked.
        compose.waitForIdle()
        assertNotNull(ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("SHKD withdrawals").performClick()
        // Scores shown as "100" become "100 SHKD" with their zeros kept, and "2.50" becomes "2.5
        // SHKD" with the trailing zero dropped.
        compose.onNodeWithText("100 SHKD").assertExists()
        compose.onNodeWithText("2.5 SHKD").assertExists()
    }
}
