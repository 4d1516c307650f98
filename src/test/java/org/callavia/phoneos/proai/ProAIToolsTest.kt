/*
 * Exercises ToolRegistry and its twelve tools through registry.execute, reading each ToolResult as
 * a card, text or error code. Exchange calls go to ExchangeTestRig's routes, and wallet and auth
 * state come from the rig. Chain lookups go through MultichainQueryService to a local explorer.
 * Its dispatcher serves one account transaction, a coin balance, and a failing transfer list, and
 * 404 for everything else. FakeTool lets the registry's own guards be tested apart from the real
 * tools.
 */
package org.callavia.phoneos.proai

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.explorer.MultichainQueryService
import org.callavia.phoneos.proai.tools.ProAITool
import org.callavia.phoneos.proai.tools.ToolArgs
import org.callavia.phoneos.proai.tools.ToolPermission
import org.callavia.phoneos.proai.tools.ToolRegistry
import org.callavia.phoneos.proai.tools.ToolResult
import org.callavia.phoneos.proai.tools.ToolSchema
import org.callavia.phoneos.proai.tools.impl.ExplainConceptTool
import org.callavia.phoneos.proai.tools.impl.GetAddressTool
import org.callavia.phoneos.proai.tools.impl.GetAppVersionTool
import org.callavia.phoneos.proai.tools.impl.GetBalanceTool
import org.callavia.phoneos.proai.tools.impl.GetGasEstimateTool
import org.callavia.phoneos.proai.tools.impl.GetKlineSummaryTool
import org.callavia.phoneos.proai.tools.impl.GetKycStatusTool
import org.callavia.phoneos.proai.tools.impl.GetMarketTickerTool
import org.callavia.phoneos.proai.tools.impl.GetOrdersTool
import org.callavia.phoneos.proai.tools.impl.GetPositionsTool
import org.callavia.phoneos.proai.tools.impl.GetTransactionHistoryTool
import org.callavia.phoneos.proai.tools.impl.OpenCustomerServiceTool
import org.callavia.phoneos.testing.routedClient
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.usecase.SystemTools
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProAIToolsTest {

    private val rig = ExchangeTestRig()
    private val explorer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Address transfer lists are matched before the bare /api/v2/addresses/ prefix.
                // They get 500, while balance lookups get 1500000000000000000 wei.
                return when {
                    path.endsWith("/getAccountTransactions") -> MockResponse().setBody(
                        """{"data":{"list":[{"hash":"0x${"ab".repeat(32)}","from":"0x1111111111111111111111111111111111111111","to":"0x2222222222222222222222222222222222222222","value":"1.5","timestamp":0,"status":"success"}]}}""")
                    path.startsWith("/api/v2/addresses/") && path.contains("/transactions") -> MockResponse().setResponseCode(500)
                    path.startsWith("/api/v2/addresses/") -> MockResponse().setBody("""{"coin_balance":"1500000000000000000"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }
    private val query = MultichainQueryService(explorer.routedClient())
    private val systemTools = SystemTools(rig.context)
    private val registry = ToolRegistry(setOf(
        ExplainConceptTool(systemTools), GetAddressTool(rig.walletManager), GetAppVersionTool(),
        GetBalanceTool(rig.walletManager, query), GetGasEstimateTool(query), GetKlineSummaryTool(rig.repository),
        GetKycStatusTool(rig.authManager), GetMarketTickerTool(rig.repository), GetOrdersTool(rig.repository),
        GetPositionsTool(rig.repository), GetTransactionHistoryTool(rig.walletManager, query), OpenCustomerServiceTool(systemTools),
    ))

    /**
     * Each helper blocks on the suspend execute. info and error cast the result, so an unexpected
     * result type fails the test with a ClassCastException.
     */
    private fun run(name: String, args: String = "{}") = runBlocking { registry.execute(name, ToolArgs.fromJson(args)) }
    private fun info(name: String, args: String = "{}") = (run(name, args) as ToolResult.Card).envelope as AiCardEnvelope.InfoCard
    private fun error(name: String, args: String = "{}") = (run(name, args) as ToolResult.Error).code

    @After
    fun tearDown() {
        explorer.shutdown()
        rig.shutdown()
    }

    /**
     * Returns whatever result produces, with description and schema derived from the name. A test
     * thus controls only the tool's permission and output.
     */
    private class FakeTool(override val name: String, override val permission: ToolPermission, val result: () -> ToolResult) : ProAITool {
        override val description = name
        override val schema = ToolSchema(name, name)
        override suspend fun execute(args: ToolArgs) = result()
    }

    @Test
    fun registryDispatchesByNameAndGuardsCards() = runBlocking {
        // toolDefinitions is a JSON array in the same order as toolNames, which lets indexOf
        // locate a tool's entry below.
        assertEquals(12, registry.toolNames().size)
        val defs = registry.toolDefinitions()
        assertEquals(registry.toolNames(), (0 until defs.length()).map { defs.getJSONObject(it).getString("name") })
        val chain = defs.getJSONObject(registry.toolNames().indexOf("get_balance")).getJSONObject("parameters").getJSONObject("properties").getJSONObject("chain")
        assertEquals("string" to "all", chain.getString("type") to chain.getString("default"))
        // An unknown name comes back as an error result, not an exception.
        assertEquals("TOOL_NOT_FOUND", error("no_such_tool"))

        val edu = systemTools.lookupConcept("slippage")!!
        // Three odd tools: one throws, one returns an EduCard under SELECT permission, and one has
        // DECLINE permission.
        val odd = ToolRegistry(setOf(
            FakeTool("boom", ToolPermission.READ) { throw IllegalStateException("down") },
            FakeTool("wrong_card", ToolPermission.SELECT) { ToolResult.Card(edu) },
            FakeTool("hidden", ToolPermission.DECLINE) { ToolResult.Decline("no") },
        ))
        // The thrown exception is caught and reported as TOOL_EXEC_FAILED. A card type the
        // permission does not allow becomes TOOL_CARD_NOT_PERMITTED.
        assertEquals("TOOL_EXEC_FAILED", (odd.execute("boom", ToolArgs.empty()) as ToolResult.Error).code)
        assertEquals("TOOL_CARD_NOT_PERMITTED", (odd.execute("wrong_card", ToolArgs.empty()) as ToolResult.Error).code)
        // Three tools give two definitions, because the DECLINE tool is left out of the advertised
        // list. It still executes, and its bridge JSON carries the reason.
        assertEquals(2, odd.toolDefinitions().length())
        assertEquals("""{"type":"decline","reason":"no"}""", odd.execute("hidden", ToolArgs.empty()).toBridgeJson())
        // Building a registry with a duplicate name does not throw. The IllegalArgumentException
        // only comes on the first has call.
        val twins = ToolRegistry(setOf(FakeTool("a", ToolPermission.READ) { ToolResult.Text("1") }, FakeTool("a", ToolPermission.READ) { ToolResult.Text("2") }))
        assertThrows(IllegalArgumentException::class.java) { twins.has("a") }
        // runBlocking returns its last value, so this Unit keeps the test method from returning
        // the exception that assertThrows yields.
        Unit
    }

    @Test
    fun explainConceptLooksTheTermUp() {
        assertEquals("MISSING_PARAM", error("explain_concept"))
        // USDT resolves to the Stablecoin entry with at most three key concepts. An unknown term
        // falls back to plain text instead of an error.
        val card = (run("explain_concept", """{"term":"USDT"}""") as ToolResult.Card).envelope as AiCardEnvelope.EduCard
        assertEquals("Stablecoin", card.title)
        assertTrue(card.keyConcepts.size <= 3)
        assertTrue(run("explain_concept", """{"term":"no such thing"}""") is ToolResult.Text)
    }

    @Test
    fun walletAddressCardOffersWalletActions() {
        // Before a wallet is imported the tool reports NO_WALLET; afterwards the first field holds
        // the imported address.
        assertEquals("NO_WALLET", error("get_wallet_address"))
        val address = rig.importWallet()
        val card = info("get_wallet_address")
        assertEquals(address, card.fields.first().value)
        assertEquals(listOf("open_wallet", "copy_addr"), card.actions.map { it.id })
    }

    @Test
    fun appVersionCardShowsTheBuild() {
        val card = info("get_app_version")
        assertEquals(Constants.APP_VERSION_NAME, card.fields.first().value)
        assertEquals(Constants.APP_VERSION_CODE.toString(), card.fields[1].value)
        assertEquals("check_update", card.actions.single().id)
    }

    @Test
    fun balanceIsReadPerChainOrAcrossChains() {
        rig.importWallet()
        val eth = info("get_balance", """{"chain":"ETH"}""")
        // The second field holds the balance, shown emphasized: 1500000000000000000 wei from the
        // explorer becomes 1.5.
        assertEquals("1.5", eth.fields[1].value)
        assertTrue(eth.fields[1].emphasis)
        // With no chain argument the default all applies. It gives one or more fields, each
        // reading 1.5.
        val all = info("get_balance")
        assertTrue(all.fields.isNotEmpty() && all.fields.all { it.value == "1.5" })
        assertEquals("INVALID_CHAIN", error("get_balance", """{"chain":"doge"}"""))
    }

    @Test
    fun gasEstimateHasThreeTiers() {
        val card = info("get_gas_estimate")
        // No explorer route serves fees, yet the default chain still yields these three Gwei
        // tiers.
        assertEquals(listOf("1 Gwei", "2 Gwei", "5 Gwei"), card.fields.map { it.value })
        assertEquals("INVALID_CHAIN", error("get_gas_estimate", """{"chain":"doge"}"""))
    }

    @Test
    fun kycCardFollowsTheSignIn() {
        val out = info("get_kyc_status")
        assertEquals("open_account", out.actions.single().id)
        // Saving tokens with user id 77 signs in. This adds a UID field and replaces open_account
        // with open_kyc.
        rig.authManager.saveTokens("t", "r", 77)
        val signedIn = info("get_kyc_status")
        assertTrue(signedIn.fields.any { it.label == "UID" && it.value == "77" })
        assertEquals("open_kyc", signedIn.actions.single().id)
    }

    @Test
    fun ordersComeInTwoRowsEach() {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findOrderByBean",
            ok("""{"OrderList":[{"orderId":"1","symbol":"BTC/USDT","side":"BUY","price":100,"volume":2,"dealVolume":1,"status":1,"createTime":0}]}"""))
        // One order fills two fields: volume @ price as "2.0 @ 100.0", then a row whose subValue
        // shows the dealVolume of 1.0.
        val card = info("get_orders", """{"symbol":"BTC/USDT","page":0}""")
        assertEquals(2, card.fields.size)
        assertEquals("2.0 @ 100.0", card.fields[0].value)
        assertEquals("成交 1.0", card.fields[1].subValue)
        val sent = JSONObject(rig.take("/prozuul/exOrderV3/orderManage/findOrderByBean").body.readUtf8())
        // Page 0 from the tool arguments is sent as pageNum 1.
        assertEquals(1, sent.getInt("pageNum"))
    }

    @Test
    fun positionsShowSideLeverageAndPnl() {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("GET", "/prozuul/futures/orderProbe/positions/open",
            ok("""[{"symbol":"BTC-USDT","side":"LONG","leverage":5,"quantity":2,"entryPrice":100,"liquidationPrice":80,"unrealizedPnl":10,"margin":40}]"""))
        val card = info("get_positions")
        // The first label names the symbol and leverage 5 as 5x. The message argument prints the
        // label if the check fails.
        assertTrue(card.fields[0].label, card.fields[0].label.contains("BTC-USDT") && card.fields[0].label.contains("5x"))
        // An unrealizedPnl of 10 is shown signed with two decimals, +10.00.
        assertEquals("%+.2f".format(10.0), card.fields[1].value)
    }

    @Test
    fun transactionHistoryListsTheChainsTransfers() {
        assertEquals("NO_WALLET", error("get_transaction_history"))
        rig.importWallet()
        val card = info("get_transaction_history", """{"chain":"rydberg","limit":5}""")
        // Each address is shortened to its first six and last four characters. The row's subValue
        // ends with the transaction status.
        assertEquals("0x1111...1111 → 0x2222...2222", card.fields.single().label)
        assertTrue(card.fields.single().subValue!!.endsWith("success"))
        // The 500 on the ethereum transfer list shows as a single empty-state field, not as an
        // error result.
        assertEquals("无交易", info("get_transaction_history", """{"chain":"ethereum"}""").fields.single().value)
        assertEquals("INVALID_CHAIN", error("get_transaction_history", """{"chain":"doge"}"""))
    }

    @Test
    fun customerServiceOffersThreeChannels() {
        val card = (run("open_customer_service") as ToolResult.Card).envelope as AiCardEnvelope.SelectCard
        // The three channels appear in this display order.
        assertEquals(listOf("probe_smile", "cs_group", "work_order"), card.options.map { it.id })
    }
}
