/*
 * Exercises the account view models and the assets screen under Robolectric, each test against a
 * fresh ExchangeTestRig whose routes are registered with rig.on. View models are built directly
 * from the rig's parts rather than injected. Their state is polled with until, which idles the
 * main looper between checks. Only the assets test puts content in the rule's ComponentActivity;
 * the other tests read view-model state alone. stop shuts the rig down after every test.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ADDRESS
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.exchange.ui.until
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.BitcoinTransactionSigner
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.TronTransactionSigner
import org.callavia.phoneos.wallet.WalletBackupManager
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account dashboard, its news and invite data, the local backup and the wallet switch of the exchange account. */
@RunWith(RobolectricTestRunner::class)
class AccountDashboardTest {

    /**
     * Launches a ComponentActivity so setContent has somewhere to host the assets screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig()

    @After
    fun stop() = rig.shutdown()

    /** The mnemonic is backed up under a PIN and restored only with that PIN. */
    @Test
    fun backupRestoresOnlyWithItsPin() {
        // generateWallet suspends, hence runBlocking. Its address is what the restore message must
        // name.
        val created = runBlocking { rig.walletManager.generateWallet(0) }
        // The backup manager works over the rig's wallet manager, so it backs up the wallet
        // generated just above.
        val vm = WalletBackupViewModel(WalletBackupManager(rig.context, rig.walletManager))
        vm.createBackup("246810")
        // Waits for either outcome, so a failed backup ends the wait at once; the !! on the next
        // line then fails the test.
        until("the backup") { vm.uiState.value.result != null || vm.uiState.value.error != null }
        val payload = vm.uiState.value.result!!.backupPayload!!

        // Wrong PIN first: the test expects an error rather than a result.
        vm.restoreBackup(payload, "111111")
        until("the refused restore") { vm.uiState.value.error != null }
        // The same payload with the right PIN must yield a result naming the generated address.
        vm.restoreBackup(payload, "246810")
        until("the restore") { vm.uiState.value.result != null }
        assertEquals("Wallet restored: ${created.address}", vm.uiState.value.result!!.message)
    }

    /** Totals and balances show; a coin's row opens its actions, which hand on the coin; search narrows the list. */
    @Test
    fun assetsShowTotalsAndHandTheCoinToEachAction() {
        rig.authManager.saveTokens("t", "r", 77)
        // With assetCnyTotal 84.5, the screen is expected to show "≈ ¥84.50": two decimals behind
        // the prefix.
        rig.on("POST", "/prozuul/exAssetV3/exchangeUserAsset/assetStat", ok("""{"assetTotal":"12.5","assetCnyTotal":"84.5"}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/publicInfoMarket/fxRates", ok("""{"USD/CNH":7.1}"""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"USDT","available":5.0,"freeze":1.0}]"""))
        // This route returns a raw body with code 200 instead of going through ok(...).
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"BTC"},{"id":2,"coinName":"USDT"}]}""")
        val vm = AccountDetailViewModel(rig.repository, rig.authManager)
        // Each navigation callback appends "route/coin", so the list records both which actions
        // fired and in what order.
        val picked = mutableListOf<String>()
        compose.setContent {
            AccountAssetsScreen(
                onBack = {}, onNavigateDeposit = { picked += "deposit/$it" }, onNavigateWithdraw = { picked += "withdraw/$it" },
                onNavigateInternalTransfer = {}, onNavigateFiatTransfer = {}, onNavigateC2CTransfer = { picked += "c2c/$it" },
                onNavigateTxHistory = {}, showBackButton = false, viewModel = vm,
            )
        }
        // Waits for the assets and for the end of loading, because the rate and the totals come
        // from separate calls.
        until("the assets") { vm.state.value.assets.isNotEmpty() && !vm.state.value.isLoading }
        // The rate is taken from the "USD/CNH" key of fxRates. A delta of 0.0 demands exactly 7.1.
        assertEquals(7.1, vm.state.value.usdCnhRate, 0.0)
        compose.onNodeWithText("12.5").assertExists()
        compose.onNodeWithText("≈ ¥84.50").assertExists()
        // Tapping the coin row opens its actions. Deposit and Send to PID must then report USDT,
        // and withdraw must not fire.
        compose.onNodeWithText("USDT").performClick()
        compose.onNodeWithText("Deposit").performClick()
        compose.onNodeWithText("Send to PID").performClick()
        assertEquals(listOf("deposit/USDT", "c2c/USDT"), picked)

        // The only text field on this screen is the search box. "zz" matches neither coin, so the
        // empty message quotes the query.
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        compose.onNodeWithText("No coin matches “zz”").assertExists()
    }

    /** Invite info falls back to the user's own code; news load and a detail parses its text time. */
    @Test
    fun inviteNewsAndNewsDetailLoad() {
        rig.authManager.saveTokens("t", "r", 77)
        // inviteInfo answers only a count, so the expected code MINE can come only from this user
        // lookup for user 77.
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/77", ok("""{"userId":77,"inviteCode":"MINE"}"""))
        rig.on("POST", "/prozuul/userProbe/userAccept/inviteInfo", ok("""{"count":3}"""))
        // createTime is epoch milliseconds here, but text in the detail answer on the next line.
        rig.on("GET", "/prozuul/userProbe/userNewInfo/getPageUserNewInfo", ok("""[{"id":4,"title":"Hello","createTime":1700000000000}]"""))
        rig.on("GET", "/prozuul/userProbe/userNewInfo/getUserNewInfoById/4", ok("""{"id":4,"title":"Hello","content":"Body","createTime":"2024-05-01 08:30:00"}"""))
        val vm = AccountDetailViewModel(rig.repository, rig.authManager)

        vm.loadInvite()
        until("the invite info") { vm.state.value.inviteInfo != null }
        assertEquals("MINE", vm.state.value.inviteInfo!!.inviteCode)
        assertEquals(3, vm.state.value.inviteInfo!!.count)

        vm.loadNews()
        until("the news") { vm.state.value.announcements.isNotEmpty() }
        assertEquals("Hello", vm.state.value.announcements.single().title)

        vm.loadNewsDetail(4)
        // Details are keyed by Long, so the lookup uses 4L; an Int 4 would not match a Long key.
        until("the detail") { vm.state.value.newsDetails.containsKey(4L) }
        assertNull(vm.state.value.loadingNewsId)
        // The expected instant is built in the system default zone, the same zone the text time is
        // expected to be read in, so the test holds in any time zone.
        val expected = LocalDateTime.of(2024, 5, 1, 8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected, vm.state.value.newsDetails[4L]!!.createTime)
    }

    /** A private key goes into the next free slot, becomes active and is signed in again; a bad key is refused. */
    @Test
    fun importedKeyBecomesTheActiveSignedInWallet() {
        // Puts the rig's wallet in slot 0, so ADDRESS is expected first in the account list.
        rig.importWallet()
        // An old session for user 1; after the switch the saved user must be 90, showing that the
        // new sign-in replaced it.
        rig.authManager.saveTokens("old", "r", 1)
        rig.on("POST", "/api/v1/auth/challenge", ok("""{"nonce":"n-1"}"""))
        val key = "8da4ef21b864d2cc526dbdb2a120bd2874c36c9d0a1fb7f8c63d7f7a8b41de8f"
        // The address is derived from the key with web3j, so the login answer's walletAddress
        // matches the wallet being imported.
        val address = org.web3j.crypto.Credentials.create(key).address
        rig.on("POST", "/api/v1/auth/probePhoneLogin",
            """{"code":0,"data":{"accessToken":"at-2","refreshToken":"r-2","user":{"id":90,"walletAddress":"$address"}}}""")
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/90", ok("""{"userId":90,"isVerify":"2"}"""))
        // Every wallet service gets the rig's base, so their calls reach the rig.
        val base = rig.toServer
        val standard = WalletStandardizationManager(rig.context)
        val vm = ExchangeAccountViewModel(
            rig.repository, rig.authManager, rig.walletManager,
            ProAIChatRepository(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit), rig.authManager),
            FundPasswordVault(rig.context, KeyStoreManager()), rig.hostSwitch, standard,
            WalletPortfolioCache(
                MultichainQueryService(
                    rig.walletManager, TronTransactionSigner(rig.walletManager, base, standard),
                    BitcoinTransactionSigner(rig.walletManager, base, standard), Web3jRegistry(base), base, standard,
                ),
                rig.walletManager, TokenRegistry(rig.context, base),
            ),
            PriceApiService(base),
        )
        var switched = false
        // The import suspends; the callback records that the switch happened.
        runBlocking { vm.importPrivateKeyAndSwitch("test", key) { switched = true } }
        // Polls until the new user's info is in state before checking the rest.
        until("the user of the new wallet") { vm.state.value.userInfo != null }
        assertTrue(switched)
        val s = vm.state.value
        // Slot 1 is the next free slot after the rig's wallet in slot 0, and the new account must
        // be the active one.
        assertEquals(1, s.activeAccountIndex)
        assertEquals(listOf(ADDRESS, address), s.accountList.map { it.address })
        assertTrue(s.accountList[1].isAsset)
        // The user lookup for 90 answers isVerify "2", which the test expects to show as Verified.
        assertEquals(AuthBadgeState.Verified, s.authBadge)
        assertEquals(90L, rig.authManager.getUserId())

        // The error is read as soon as the call returns, with no until, so the refusal is expected
        // within the suspend call itself.
        runBlocking { vm.importPrivateKeyAndSwitch("test", "nonsense") {} }
        assertEquals("pk_invalid", vm.state.value.error)
    }
}
