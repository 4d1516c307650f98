/*
 * Renders the asset detail and receive screens over view models built by hand from shared fields:
 * the wallet, the query service and the token registry. The wallet comes from ChainTestKit, and
 * every network client is the rig's toServer, so only paths stubbed with rig.on return data. Both
 * tests wait for text that appears only after loading, then act through the screen and check the
 * callback or clipboard result. tearDown cancels outstanding calls on the client before the rig
 * shuts down.
 */
package org.callavia.phoneos.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.wallet.AssetDetailViewModel
import org.callavia.phoneos.wallet.BitcoinTransactionSigner
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.MultichainQueryService
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.SolanaTransactionSigner
import org.callavia.phoneos.wallet.TronTransactionSigner
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.WalletSweepService
import org.callavia.phoneos.wallet.WalletViewContext
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.data.WalletRepository
import org.callavia.phoneos.wallet.nft.NftRepository
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The asset detail and receive screens over their view models as the factories build them; every
 * chain host and the exchange server are the rig's local server, which answers 404.
 */
@RunWith(RobolectricTestRunner::class)
class WalletAssetScreensTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig()
    private val context: Context = rig.context
    private val http = rig.toServer
    /**
     * runBlocking builds the wallet when the test instance is constructed, before the rule starts
     * the activity, so it uses the rig's context.
     */
    private val wallet = runBlocking { ChainTestKit.wallet(context) }
    private val std = WalletStandardizationManager(context)
    private val tron = TronTransactionSigner(wallet, http, std)
    private val btc = BitcoinTransactionSigner(wallet, http, std)
    private val query = MultichainQueryService(wallet, tron, btc, Web3jRegistry(http), http, std)
    private val tokens = TokenRegistry(context, http)

    @After
    fun tearDown() {
        // Queued and running calls on the shared client are cancelled before the rig stops.
        http.dispatcher.cancelAll()
        rig.shutdown()
    }

    @Test
    fun sendLeavesOnTheChainKeyOfTheAssetsChain() {   // through the asset_detail screen
        // An imported account in view with nothing on it: the asset sits on the CallaVia placeholder row.
        val view = WalletViewContext().apply { selectImported(5) }
        // The token detail comes from the exchange server.
        rig.on("GET", "/prozuul/token/PROBE/detail", """{"symbol":"PROBE","name":"Probe","display_balance":"0","usd_value":"0",
            "change_24h":"+4.2%","change_positive":true,"sparkline_7d":[1.0,2.0],"chains":[],"activity":[]}""")
        // The detail API is built on the rig's retrofit, so the GET stub above serves the token
        // detail.
        val vm = AssetDetailViewModel(context, ExchangeNetworkModule.provideDAppApi(rig.retrofit), WalletRepository(context, KeyStoreManager(), wallet),
            query, view, wallet, WalletPortfolioCache(query, wallet, tokens))
        var sent: Pair<String, String>? = null
        // The second callback receives the symbol and chain key chosen for Send, and sent records
        // them as a pair.
        compose.setContent { AssetDetailScreen("PROBE", {}, { symbol, key -> sent = symbol to key }, {}, {}, {}, viewModel = vm) }

        // 20 s gives the loads against the unanswered hosts time to finish before the placeholder
        // row shows.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("CallaVia").fetchSemanticsNodes().isNotEmpty() }
        // substring = true lets the change match even when it is part of a longer text.
        compose.onNodeWithText("+4.2%", substring = true).assertExists()
        compose.onNodeWithText("Send").performClick()
        // For PROBE on the placeholder row, the expected chain key is "mainnet".
        assertEquals("PROBE" to "mainnet", sent)
    }

    @Test
    fun receiveShowsTheChosenNetworksAddressAndCopiesIt() {   // receive addresses of the viewed account
        // A fresh WalletViewContext is passed, so the account it selects by default supplies the
        // receive addresses.
        val vm = MultiChainWalletViewModel(
            context, wallet, query, http, tron, PriceApiService(http), WalletSweepService(wallet, btc, tron, std), btc, std,
            WalletPortfolioCache(query, wallet, tokens), SolanaTransactionSigner(wallet, http, std), tokens, WalletViewContext(), NftRepository(http),
        )
        compose.setContent { ReceiveScreen(onBack = {}, viewModel = vm) }

        // The Bitcoin chip appears once the receive addresses are loaded.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Bitcoin").fetchSemanticsNodes().isNotEmpty() }
        // The address first shown is the one the view model holds in its state.
        compose.onNodeWithText(vm.uiState.value.address).assertExists()
        compose.onNodeWithText("Bitcoin").performScrollTo().performClick()
        // After choosing Bitcoin, the shown address becomes the test wallet's standard BTC
        // address.
        compose.onNodeWithText(ChainTestKit.BTC_STANDARD).assertExists()
        compose.onNodeWithText("Copy address").performScrollTo().performClick()
        // The primary clip must exist, or !! fails; its first item holds the copied address.
        val clip = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(ChainTestKit.BTC_STANDARD, clip.getItemAt(0).text.toString())
    }
}
