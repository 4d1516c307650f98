/*
 * Drives two Compose screens end to end under Robolectric. On the discovery screen, tapping an
 * entry must both hand its URL and title to the open callback and write a history row. On the
 * WalletConnect screen the flow runs from a rejected link, through pairing, to an injected session
 * proposal that is connected and then disconnected. Each step waits with waitUntil on the
 * semantics tree, the history Flow or the latest toast, since the view models update
 * asynchronously. The Room database is emptied on a joined thread after each test.
 */
package org.callavia.phoneos.dapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.reown.walletkit.client.Wallet
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.dapp.walletconnect.WalletConnectManager
import org.callavia.phoneos.dapp.walletconnect.WalletConnectScreen
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel
import org.callavia.phoneos.di.AppModule
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.wallet.data.WalletRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The DApp discovery and WalletConnect screens over their view models, the exchange server local. */
@RunWith(RobolectricTestRunner::class)
class DAppScreensTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig()
    /**
     * Real Room database; the discovery test's repository reads and writes it.
     */
    private val db = AppModule.provideAppDatabase(rig.context)

    @After
    fun tearDown() {
        Thread { db.clearAllTables() }.run { start(); join() }
        rig.shutdown()
    }

    /**
     * Counting every matching node means this returns false instead of failing while the text is
     * absent, and true when several nodes match.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tappedDAppRecordsTheVisitAndOpensItsUrlAndTitle() {   // through the dapp_browser screen
        // The query string with "&" checks that the URL reaches the callback and history
        // unchanged.
        val url = "https://swap.example/pool?a=1&b=2"
        rig.on("GET", "/prozuul/dapp/discover", """{"featured":[],"categories":["DeFi"],
            "by_category":{"DeFi":[{"name":"Swap & Earn","url":"$url","emoji":"S","description":"d","category":"DeFi"}]}}""")
        val repo = DAppRepository(db.dappDao())
        val vm = DAppDiscoveryViewModel(ExchangeNetworkModule.provideDAppApi(rig.retrofit), repo)
        // Set by the screen's open callback; stays null until an entry is tapped.
        var opened: Pair<String, String>? = null
        compose.setContent { DAppDiscoveryScreen(onBack = {}, onOpenDApp = { u, t -> opened = u to t }, onOpenWalletConnect = {}, viewModel = vm) }

        // The entry only appears after the discovery fetch completes, hence the wait.
        compose.waitUntil(10_000) { shown("Swap & Earn") }
        compose.onNodeWithText("Swap & Earn").performClick()
        // The callback runs within the click, so opened is set without waiting.
        assertEquals(url to "Swap & Earn", opened)
        // The visit is recorded asynchronously, so the history Flow is polled until a row with
        // both URL and title appears.
        compose.waitUntil(10_000) { runBlocking { repo.history(10).first() }.any { it.url == url && it.title == "Swap & Earn" } }
    }

    @Test
    fun linkIsCheckedThenPairedAndAnApprovedDAppCanBeDisconnected() {   // through the walletconnect screen
        // The wallet is imported before the manager is built over the repository.
        rig.importWallet()
        val manager = WalletConnectManager(rig.context, WalletRepository(rig.context, KeyStoreManager(), rig.walletManager))
            .apply { init(rig.context as Application) }
        compose.setContent { WalletConnectScreen(onBack = {}, viewModel = WalletConnectViewModel(rig.context, manager)) }

        // An https link is refused with a toast before any pairing is tried.
        compose.onNode(hasSetTextAction()).performTextInput("https://dapp.example")
        compose.onNodeWithText("Pair").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Invalid WalletConnect link" }
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Two dashless UUIDs give a random 64-hex-digit topic, so each run pairs a fresh topic.
        val topic = (1..2).joinToString("") { UUID.randomUUID().toString().replace("-", "") }
        // A wc: URI with version 2, the irn relay protocol and a 32-byte symKey as 64 hex digits.
        compose.onNode(hasSetTextAction()).performTextInput("wc:$topic@2?relay-protocol=irn&symKey=${"0f".repeat(32)}")
        compose.onNodeWithText("Pair").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Paired successfully" }

        val namespace = Wallet.Model.Namespace.Proposal(listOf("eip155:8004"), listOf("personal_sign"), emptyList())
        // The proposal is fed straight into the manager as the relay callback would deliver it,
        // reusing the paired topic.
        manager.onSessionProposal(
            Wallet.Model.SessionProposal(topic, "Test DApp", "", "https://dapp.example", emptyList(), "cd".repeat(32), mapOf("eip155" to namespace), emptyMap()),
            Wallet.Model.VerifyContext("https://dapp.example", Wallet.Model.Validation.VALID, false),
        )
        // A VALID verify context is what the screen labels "Verified domain".
        compose.waitUntil(5_000) { shown("Verified domain") }
        compose.onNodeWithText("Connect").performClick()
        // Connect approves the proposal, and the session list shows one entry.
        compose.waitUntil(5_000) { shown("Active sessions (1)") }
        compose.onNodeWithText("Disconnect").performClick()
        // Disconnect removes the only session, leaving the empty-state text.
        compose.waitUntil(5_000) { shown("No active sessions") }
    }
}
