/*
 * Drives the exchange repository's grid-bot and World Cup calls against the rig's local server,
 * checking both what the repository returns and what it sent. Each test first queues canned
 * answers with rig.on, keyed by method and path. It then calls the repository and pulls the
 * recorded request back with rig.take to read its JSON body or query. Tokens for user 77 are saved
 * before every test, and the rig is shut down after it.
 */
package org.callavia.phoneos.exchange.repository

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.model.CreateGridRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Grid bots and the World Cup markets; the World Cup host has no setting, so every host goes to the local server. */
@RunWith(RobolectricTestRunner::class)
class ExchangeMarketsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own rig and its own
     * queued answers.
     */
    private val rig = ExchangeTestRig(routeAllHosts = true)
    private val repo = rig.repository

    @Before
    fun session() = rig.authManager.saveTokens("t", "r", 77)

    @After
    fun stop() = rig.shutdown()

    /** A grid bot is created, listed by status and paused by id. */
    @Test
    fun gridBotIsCreatedListedAndPaused() = runBlocking {
        rig.on("POST", "/prozuul/grid-trading/api/v1/strategy/create", ok("""{"id":11,"symbol":"BTC/USDT","status":"running"}"""))
        rig.on("GET", "/prozuul/grid-trading/api/v1/strategy/list", ok("""[{"id":11}]"""))
        rig.on("POST", "/prozuul/grid-trading/api/v1/strategy/11/pause", ok("true"))

        // The fourth constructor argument, 20, is the one the request body must carry as
        // gridLevels, as the next line checks.
        assertEquals(11L, repo.createGridStrategy(CreateGridRequest("BTC/USDT", 70000.0, 60000.0, 20, 500.0)).getOrThrow().id)
        assertEquals(20, JsonParser.parseString(rig.take("/prozuul/grid-trading/api/v1/strategy/create").body.readUtf8()).asJsonObject["gridLevels"].asInt)
        assertEquals(1, repo.getGridStrategies("running").getOrThrow().size)
        // The status filter travels as a query parameter on the GET, not in a body.
        assertEquals("running", rig.take("/prozuul/grid-trading/api/v1/strategy/list").requestUrl!!.queryParameter("status"))
        // The id 11 becomes part of the path, so only the answer registered for /strategy/11/pause
        // can match.
        assertTrue(repo.pauseGrid(11).isSuccess)
    }

    /** Matches come with teams, markets and phase; a 1x2 bet and a champion bet report the server's verdict. */
    @Test
    fun worldCupMatchesAndBets() = runBlocking {
        rig.on("GET", "/prozuul/exAssetV3/worldcup/matches", ok(
            """[{"id":1,"stage":"group","phase":"live","teamA":{"code":"BRA","name":"Brazil"},"teamB":{"code":"ARG"},"markets":[{"id":5,"outcomeCode":"A","priceYes":0.6}]}]"""))
        // This answer is not wrapped in ok(): a raw code 8101 answer is a refusal, which the bet
        // call reports in its returned map rather than by throwing.
        rig.on("POST", "/prozuul/exAssetV3/worldcup/1x2/bet", """{"code":8101,"message":"closed"}""")
        rig.on("POST", "/prozuul/exAssetV3/worldcup/champion/bet", ok("""{"betId":3}"""))

        val match = repo.getWorldCupMatches(stage = "group").single()
        assertEquals("group", rig.take("/prozuul/exAssetV3/worldcup/matches").requestUrl!!.queryParameter("stage"))
        // The answer's phase field, not its stage, ends up as the match status.
        assertEquals("live", match.status)
        assertEquals("Brazil", match.teamA.name)
        assertEquals(0.6, match.markets.single().priceYes, 0.0)

        // worldCup1x2Bet returns a map and not a Result, so a refusal shows up as ok false plus
        // the server's message.
        val bet = repo.worldCup1x2Bet(1, "A", 10.0)
        assertEquals(false, bet["ok"])
        assertEquals("closed", bet["message"])
        assertEquals(true, repo.betChampion(7, 20.0)["ok"])
        // The first betChampion argument, 7, goes out as teamId in the body.
        assertEquals(7L, JsonParser.parseString(rig.take("/prozuul/exAssetV3/worldcup/champion/bet").body.readUtf8()).asJsonObject["teamId"].asLong)
    }
}
