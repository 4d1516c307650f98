/*
 * Checks NftRepository.loadOwned against a MockWebServer whose dispatcher answers the group list
 * and the per-group asset pages. The repository reads the groups first, then pages through assets
 * only for a group whose myGoodsNum is above zero. Every reply is wrapped in a code and data
 * envelope. The second test shows that a non-200 code inside the envelope turns the Result into a
 * failure.
 */
package org.callavia.phoneos.wallet

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callavia.phoneos.testing.redirectingClient
import org.callavia.phoneos.wallet.nft.NftRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The NFT host is a literal in NftRepository; its injected client sends the calls here.
@RunWith(RobolectricTestRunner::class)
class NftRepositoryTest {

    private val server = MockWebServer().apply { start() }
    /**
     * The redirecting client sends requests for the repository's literal host to this server.
     */
    private val repo = NftRepository(server.redirectingClient())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loadOwnedPagesThroughGroupsThatHoldItems() = runBlocking {
        // The dispatcher fills this list on the server's thread, so each append takes its lock.
        val assetRequests = mutableListOf<JSONObject>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request carries a JSON body, the group-list request included.
                val body = JSONObject(request.body.readUtf8())
                val data = when (request.path) {
                    "/probe/api/nft/groupList" -> JSONArray(
                        """[{"id":7,"zhName":"G7","myGoodsNum":101},{"id":8,"zhName":"G8","myGoodsNum":0}]""")
                    else -> {
                        synchronized(assetRequests) { assetRequests += body }
                        // A full first page of 100 and a second page of 1.
                        val n = if (body.getInt("pageNum") == 1) 100 else 1
                        JSONArray((1..n).map { JSONObject().put("id", it).put("zhName", "N$it") })
                    }
                }
                // The HTTP status is 200, and the envelope code of 200 is what marks success.
                return MockResponse().setBody(JSONObject().put("code", 200).put("data", data).toString())
            }
        }

        val items = repo.loadOwned("0xowner").getOrThrow()

        assertEquals(101, items.size)
        assertEquals("N1", items.first().title)
        // Only two pages are asked for: page 1 is full at 100, page 2 holds 1, and no third page
        // follows.
        assertEquals(listOf(1, 2), assetRequests.map { it.getInt("pageNum") })
        // Group 8 holds zero items, so it is never paged.
        assertTrue(assetRequests.all { it.getInt("groupId") == 7 && it.getInt("pageSize") == 100 })
        // After redirection, the original host is still visible as a header on the first recorded
        // request.
        val first = server.takeRequest()
        assertEquals("nft-service.example", first.getHeader("X-Original-Host"))
        assertEquals("1", first.getHeader("osType"))
    }

    @Test
    fun backendErrorCodeFailsTheLoad() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"code":500,"msg":"down"}"""))
        // A 200 response whose envelope code is 500 still fails the load.
        assertTrue(repo.loadOwned("0xowner").isFailure)
    }
}
