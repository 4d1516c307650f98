/*
 * Drives the exchange repository's account, asset, invite, announcement, deposit, transfer,
 * futures, P2P, earn, wind, prediction, quant and wallet backup calls against the rig's server,
 * one area per test. Before each test a session with uid 77 is saved, which is why the recorded
 * bodies and queries are checked for userId 77. Each test queues the server's replies with rig.on,
 * calls the repository, then reads the recorded request with body() or rig.take. Several routes
 * have more than one reply queued: the first is served once, and the last repeats for every later
 * call.
 */
package org.callavia.phoneos.exchange.repository

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ADDRESS
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account, asset and product calls of the exchange, each through the repository as the app builds it. */
@RunWith(RobolectricTestRunner::class)
class ExchangeAccountCallsTest {

    private val rig = ExchangeTestRig()
    private val repo = rig.repository

    /**
     * Session with access token "t" and uid 77 for every test.
     */
    @Before
    fun session() = rig.authManager.saveTokens("t", "r", 77)

    @After
    fun stop() = rig.shutdown()

    /**
     * Waits for the request to this path, skipping others, and parses its body as a JSON object.
     */
    private fun body(path: String) = JsonParser.parseString(rig.take(path).body.readUtf8()).asJsonObject

    /** Real-name check hands back the certify id; an expired session gets the sign-in text. */
    @Test
    fun realNameVerificationReturnsTheCertifyId() = runBlocking {
        // Success once, then code 9998 for every later call.
        rig.on("POST", "/prozuul/userProbe/userUser/realVerify", ok("\"cert-1\""))
        rig.on("POST", "/prozuul/userProbe/userUser/realVerify", """{"code":9998}""")

        // The metaInfo passed here must appear in the request body.
        assertEquals("cert-1", repo.submitRealVerify("Li Lei", "110101199001011234", metaInfo = "m").getOrThrow())
        assertEquals("m", body("/prozuul/userProbe/userUser/realVerify")["metaInfo"].asString)
        // The second call hits code 9998 and fails with the sign-in-expired text.
        assertTrue(repo.submitRealVerify("Li Lei", "110101199001011234").exceptionOrNull()!!.message!!.startsWith("登录已失效"))
    }

    /** Balances merge into the coin list by upper-case name, held coins first. */
    @Test
    fun assetsMergeBalancesIntoTheCoinListHeldFirst() = runBlocking {
        // The lower-case "usdt" balance must match the config's "USDT".
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"usdt","available":5.0,"usdtValue":5.0}]"""))
        // This endpoint answers with code 200 and a bare data list, not the ok() envelope with
        // code 1.
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":1,"coinName":"BTC"},{"id":2,"coinName":"USDT"}]}""")

        val assets = repo.getUserAssets().getOrThrow()
        // USDT is held, so it comes ahead of BTC, although BTC is listed first in the config.
        assertEquals(listOf("USDT", "BTC"), assets.map { it.coinName })
        assertEquals(5.0, assets[0].available, 0.0)
        // The user id comes from the session uid saved before the test.
        assertEquals(77L, body("/prozuul/exOrderV3/orderManage/findExchangeUserAsset")["userId"].asLong)
    }

    /** The invite code falls back to the user's own; saving sends project 1. */
    @Test
    fun inviteCodeFallsBackToTheUsersOwnAndIsSaved() = runBlocking {
        rig.on("GET", "/prozuul/userProbe/userUser/getUserUserById/77", ok("""{"userId":77,"inviteCode":"MINE"}"""))
        // inviteInfo returns an empty object, so the code must come from the user record fetched
        // by uid 77.
        rig.on("POST", "/prozuul/userProbe/userAccept/inviteInfo", ok("{}"))
        rig.on("POST", "/prozuul/userProbe/userAccept/inviteSave", ok("true"))

        assertEquals("MINE", repo.getInviteInfo().getOrThrow().inviteCode)
        assertTrue(repo.saveInviteCode("FRIEND").isSuccess)
        val saved = body("/prozuul/userProbe/userAccept/inviteSave")
        assertEquals("1", saved["projId"].asString)
        assertEquals("FRIEND", saved["inviteCode"].asString)
    }

    /** Announcement list by page, and one by id. */
    @Test
    fun announcementsAreListedAndOpened() = runBlocking {
        rig.on("GET", "/prozuul/userProbe/userNewInfo/getPageUserNewInfo", ok("""[{"id":3}]"""))
        rig.on("GET", "/prozuul/userProbe/userNewInfo/getUserNewInfoById/3", ok("""{"id":3,"title":"Maintenance"}"""))

        assertEquals(1, repo.getAnnouncements().getOrThrow().size)
        // The default list request asks for page 1.
        assertEquals("1", rig.take("/prozuul/userProbe/userNewInfo/getPageUserNewInfo").requestUrl!!.queryParameter("pageNum"))
        // The single announcement is read as a map keyed by field name.
        assertEquals("Maintenance", repo.getAnnouncementById(3).getOrThrow()["title"])
    }

    /** Deposit coins are the enabled, named ones; the address comes back for the chain asked. */
    @Test
    fun depositCoinsAndAddress() = runBlocking {
        // Of the three coins, only USDT stays: OLD has deposits disabled and the third has a blank
        // name.
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"coinName":"USDT"},{"coinName":"OLD","depositEnable":false},{"coinName":""}]}""")
        rig.on("POST", "/prozuul/exAssetV3/exchangeWalletAddress/getExchangeWalletAddressByUserId", ok("\"TXyz\""))

        assertEquals(listOf("USDT"), repo.getDepositCoins().map { it.coinName })
        // The config request itself asks for deposit-enabled coins.
        assertEquals(1, body("/prozuul/exAssetV3/coinConfig/coinConfigPage")["depositEnable"].asInt)
        // The argument 8 is passed through; the address comes straight from data.
        assertEquals("TXyz", repo.fetchDepositAddress(8).getOrThrow())
    }

    /** Internal transfer body; C2C records leave out a blank coin filter. */
    @Test
    fun internalTransferAndC2cRecords() = runBlocking {
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe", ok("true"))
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/queryC2CList", ok("""[{"id":9,"coinName":"USDT"}]"""))

        assertTrue(repo.internalTransfer("USDT", 3.0, "spot", "futures").isSuccess)
        val t = body("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewProbe")
        assertEquals("futures", t["toAccount"].asString)
        assertEquals(77L, t["userId"].asLong)
        // A blank coin filter still returns the record list.
        assertEquals(9L, repo.getC2CRecords(" ").single().id)
        // The blank filter is left out of the body entirely.
        assertFalse(body("/prozuul/exAssetV3/exchangeWithdrewtOperatin/queryC2CList").has("coinName"))
    }

    /** Futures positions are asked for this user; take-profit/stop-loss and P2P filters may be null. */
    @Test
    fun futuresAndP2pCallsCarryTheirFilters() = runBlocking {
        // Positions, TP/SL and P2P prices each get one reply that repeats.
        rig.on("GET", "/prozuul/futures/orderProbe/positions/open", ok("[]"))
        rig.on("POST", "/prozuul/futures/orderProbe/positions/tpSl", ok("true"))
        rig.on("POST", "/prozuul/fiatProbe/fiat/bankPayPrice", ok("[]"))

        assertTrue(repo.getFuturesPositions("BTC-USDT").getOrThrow().isEmpty())
        // Positions are asked for by the session uid in the query string.
        assertEquals("77", rig.take("/prozuul/futures/orderProbe/positions/open").requestUrl!!.queryParameter("userId"))
        // Stop-loss is null here and the call must still succeed.
        assertTrue(repo.setTpSl("p-1", 70000.0, null).isSuccess)
        assertEquals("p-1", body("/prozuul/futures/orderProbe/positions/tpSl")["positionId"].asString)
        assertTrue(repo.getP2POffers(coinName = "USDT").isSuccess)
        // P2P offers default to a page size of 10.
        assertEquals(10, body("/prozuul/fiatProbe/fiat/bankPayPrice")["pageSize"].asInt)
    }

    /** Earn deposit; wind orders default to page 1 and a withdraw without amount sends none. */
    @Test
    fun earnAndWindCalls() = runBlocking {
        rig.on("POST", "/prozuul/exAssetV3/earn/deposit", ok("""{"coinName":"USDT"}"""))
        rig.on("POST", "/prozuul/userProbe/windTurbine/orders", ok("[]"))
        rig.on("POST", "/prozuul/userProbe/windTurbine/withdraw", ok("""{"paidAmount":1.5}"""))

        assertEquals("USDT", repo.earnDeposit("USDT", 10.0).getOrThrow().coinName)
        assertEquals(10.0, body("/prozuul/exAssetV3/earn/deposit")["amount"].asDouble, 0.0)
        assertTrue(repo.getWindOrders("ACTIVE").isSuccess)
        val orders = body("/prozuul/userProbe/windTurbine/orders")
        // Wind orders default to page 1 when none is given.
        assertEquals(1, orders["pageNum"].asInt)
        assertEquals("ACTIVE", orders["status"].asString)
        assertEquals(1.5, repo.windWithdraw().getOrThrow().paidAmount, 0.0)
        // A withdraw without amount sends an empty JSON object.
        assertEquals(0, body("/prozuul/userProbe/windTurbine/withdraw").size())
    }

    /** The current round of a pair, and a bet on it. */
    @Test
    fun predictionRoundAndBet() = runBlocking {
        // The pair's slash stays unencoded in the path, so the route includes "TCO/SHKD" as two
        // segments; these replies have no ok() envelope.
        rig.on("GET", "/prozuul/aiChat/prediction/round/current/TCO/SHKD", """{"ok":true,"roundId":"r-9","upOdds":60}""")
        rig.on("POST", "/prozuul/aiChat/prediction/bet", """{"ok":true,"betId":"b-1"}""")

        val round = repo.getPredictionRound("TCO/SHKD")!!
        assertEquals("r-9", round.roundId)
        assertEquals(60, round.upOdds)
        // The bet body carries the direction and the session user.
        assertEquals("b-1", repo.placePredictionBet("TCO/SHKD", "r-9", true, 5.0)!!.betId)
        val bet = body("/prozuul/aiChat/prediction/bet")
        assertTrue(bet["isUp"].asBoolean)
        assertEquals(77L, bet["userId"].asLong)
    }

    /** The quant bridge reports health and runs a tool; a failing bridge gives null. */
    @Test
    fun quantBridgeHealthAndToolCall() = runBlocking {
        // Health once; tool call succeeds once, then 500 repeats.
        rig.on("GET", "/prozuul/aiChat/quant/health", """{"status":"up"}""")
        rig.on("POST", "/prozuul/aiChat/quant/api/call", """{"result":"ok"}""")
        rig.on("POST", "/prozuul/aiChat/quant/api/call", "{}", code = 500)

        assertEquals("up", repo.getQuantHealth()!!["status"])
        assertEquals("ok", repo.callQuantTool("grid_scan", mapOf("symbol" to "BTC"))!!["result"])
        assertEquals("grid_scan", body("/prozuul/aiChat/quant/api/call")["name"].asString)
        // The second call meets the 500, and null comes back instead of an exception.
        assertNull(repo.callQuantTool("grid_scan", mapOf("symbol" to "BTC")))
    }

    /** Wallet backup save and fetch; the own account id resolved by a wallet signature. */
    @Test
    fun walletBackupAndAccountIdBySignature() = runBlocking {
        // Imports the fixed key at index 0, which the pid lookup below needs in order to sign.
        rig.importWallet()
        rig.on("POST", "/prozuul/userProbe/walletBackup/save", ok("true"))
        rig.on("POST", "/prozuul/userProbe/walletBackup/get", ok("""{"encryptedData":"sealed"}"""))
        // The challenge's nonce must be echoed in the signed request.
        rig.on("GET", "/prozuul/userProbe/userLogin/user/resolvePidChallenge", ok("""{"challenge":"who-am-i","nonce":"n-5"}"""))
        rig.on("POST", "/prozuul/userProbe/userLogin/user/resolvePidBySign", ok("""{"status":"found","pid":4242}"""))

        assertTrue(repo.uploadWalletBackup("sealed", ADDRESS).isSuccess)
        assertEquals("sealed", body("/prozuul/userProbe/walletBackup/save")["encryptedData"].asString)
        assertEquals("sealed", repo.downloadWalletBackup(ADDRESS).getOrThrow())
        assertEquals(4242L, repo.resolveMyPid(ADDRESS).getOrThrow().pid)
        assertEquals("n-5", body("/prozuul/userProbe/userLogin/user/resolvePidBySign")["nonce"].asString)
    }

    /** The exchange wallet's assets (query-encrypted), futures balances of this user, and the coin list. */
    @Test
    fun exchangeWalletPageCalls() = runBlocking {
        rig.on("POST", "/prozuul/exAssetV3/exchangeUserAsset/getExchangeUserAsset", ok("""[{"coinName":"USDT","available":2.0}]"""))
        rig.on("GET", "/prozuul/futures/orderProbe/balance/list", ok("[]"))
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/queryCoinConfigList", ok("""[{"coinName":"USDT"}]"""))

        assertEquals(2.0, repo.getExchangeAssets().getOrThrow().single().available, 0.0)
        // aesToken may appear more than once in the query; the last value is taken.
        val cipher = rig.take("/prozuul/exAssetV3/exchangeUserAsset/getExchangeUserAsset").requestUrl!!.queryParameterValues("aesToken").last()!!
        // The Base64-decoded token must be 256 bytes long.
        assertEquals(256, android.util.Base64.decode(cipher, android.util.Base64.DEFAULT).size)
        assertTrue(repo.getFuturesBalanceList().getOrThrow().isEmpty())
        // Futures balances are asked for by the session uid.
        assertEquals("77", rig.take("/prozuul/futures/orderProbe/balance/list").requestUrl!!.queryParameter("userId"))
        assertEquals("USDT", repo.getCoinConfigs().getOrThrow().single().coinName)
    }
}
