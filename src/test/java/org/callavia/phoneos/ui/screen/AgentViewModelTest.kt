/*
 * Runs AgentViewModel against one MockWebServer that plays the agents API, the epoch claim
 * endpoint and, for every other path, a JSON-RPC chain. It then checks the market list, its
 * filters and the rewards flow. Each test builds a fresh view model whose wallet comes from
 * ChainTestKit and whose client reaches the server for all hosts. until polls the state flow
 * because loading runs asynchronously.
 */
package org.callavia.phoneos.ui.screen

import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.ui.until
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.testing.pobChainAnswer
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.wallet.ChainTestKit
import org.callavia.phoneos.wallet.Web3jRegistry
import org.callavia.phoneos.wallet.data.WalletRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The agents API, the epoch server and the chain RPC are fixed hosts: the client handed to the
 * view model and to the Web3 registry sends each of them to one local server.
 */
@RunWith(RobolectricTestRunner::class)
class AgentViewModelTest {

    /**
     * Synchronized because the server's dispatcher adds claim bodies on its own threads, while the
     * test reads them afterwards.
     */
    private val claims: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private val rpc = RpcDispatcher(pobChainAnswer)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Routing is by path alone. The second agent spells its score pob_score, so its first
            // place in the hot list shows that this key is read too.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/zuul/aiChat/agents/all" -> MockResponse().setBody(
                    """{"data":[
                    {"id":"a1","name":"Swap Bot","category":"DeFi","pobScore":50},
                    {"id":"a2","name":"Phone Shop","category":"手机数码","pob_score":90},
                    {"id":"a3","name":"Swap Scout","category":"NFT","pobScore":70}]}"""
                )
                "/epoch/claim" -> {
                    // Each claim body is kept so the test can check the posted address and epoch.
                    claims += JSONObject(request.body.readUtf8())
                    MockResponse().setBody("""{"success":true,"amount":"1.25","txHash":"0xclaim"}""")
                }
                else -> rpc.dispatch(request)
            }
        }
        start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun viewModel(): AgentViewModel {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val http = server.routedClient()
        // The wallet builder suspends, so it runs blocking here.
        val wallet = runBlocking { ChainTestKit.wallet(context) }
        return AgentViewModel(Web3Repository(Web3jRegistry(http)), WalletRepository(context, KeyStoreManager(), wallet), http)
    }

    @Test
    fun `the agent market loads, filters by search and category, and ranks hot agents by PoB score`() {
        val vm = viewModel()
        until("agents") { vm.uiState.value.agents.size == 3 }

        // "swap" matches "Swap Bot" and "Swap Scout", so search ignores case. The lower-case
        // "defi" below likewise still selects the DeFi agent.
        vm.updateSearchQuery("swap")
        assertEquals(listOf("a1", "a3"), vm.uiState.value.agents.map { it.id })
        vm.updateCategory("defi")
        assertEquals(listOf("a1"), vm.uiState.value.agents.map { it.id })
        // The hot list ranks the whole market, whatever the filters.
        assertEquals(listOf("a2", "a3", "a1"), vm.getHotAgents().map { it.id })
    }

    @Test
    fun `rewards read score and pending rewards from the chain, and the claim posts the address and the score's epoch`() {
        val vm = viewModel()
        // The score and its block come from pobChainAnswer. Waiting for both the block and the end
        // of loading ensures that pending rewards were read as well.
        until("rewards") { vm.uiState.value.pobScore.lastUpdatedBlock == BigInteger.valueOf(12_345) && !vm.uiState.value.isLoading }
        // compareTo is used rather than equals, since BigDecimal equality also compares scale, so
        // 2 and 2.00 would differ.
        assertEquals(0, BigDecimal(2).compareTo(vm.uiState.value.pendingRewards))
        assertEquals(87.5, vm.uiState.value.pobScore.overallScore, 1e-9)

        vm.claimRewards()
        until("claim") { vm.uiState.value.claimResult != null }
        assertEquals(AgentViewModel.ClaimResult.Success("0xclaim", BigDecimal("1.25")), vm.uiState.value.claimResult)
        // A successful claim zeroes the pending rewards in the state, and the result carries the
        // amount the endpoint returned.
        assertEquals(0, BigDecimal.ZERO.compareTo(vm.uiState.value.pendingRewards))
        val claim = claims.single()
        assertEquals(ChainTestKit.ETH.lowercase(), claim.getString("address").lowercase())
        // The epoch must be the one read with the score from the chain.
        assertEquals(24L, claim.getLong("epoch"))
    }
}
