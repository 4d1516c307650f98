/*
 * Checks PriceApiService's price and currency calls against a MockWebServer that serves queued
 * replies in order. fetchPrices folds the asset list and the currency into one normalised query.
 * It then reads each price's local value and its USD value separately. A failed call gives empty
 * prices, and an empty currency list falls back to FALLBACK_CURRENCIES.
 */
package org.callavia.phoneos.wallet

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.testing.redirectingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The gateway host is a literal in PriceApiService; its injected client sends the calls here.
@RunWith(RobolectricTestRunner::class)
class PriceApiServiceTest {

    private val server = MockWebServer().apply { start() }
    private val service = PriceApiService(server.redirectingClient())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun fetchPricesAsksOnceForNormalisedSymbolsAndReadsPrices() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"currency":"cny","fx":{"rate":"7.2","source":"ecb"},
               "prices":{"btc":{"value":"720000","usd":100000,"source":"cg"},"ETH":{"value":null,"usd":"3000"}}}"""))

        // Symbols are trimmed and upper-cased, the blank one is dropped and the duplicate BTC is
        // merged, giving BTC,ETH in the path below.
        val result = service.fetchPrices(listOf(" btc", "BTC", "", "eth"), "cny")

        val req = server.takeRequest()
        assertEquals("gateway.wallet.example", req.getHeader("X-Original-Host"))
        assertEquals("/api/v1/price?assets=BTC,ETH&currency=CNY", req.path)
        assertEquals("CNY", result.currency)
        // The rate arrives as a string and is parsed into a BigDecimal.
        assertEquals(BigDecimal("7.2"), result.fxRate)
        // Lookups ignore case: the reply keys btc in lower case and ETH in upper case.
        assertEquals(BigDecimal("720000"), result.valueOf("BTC"))
        assertEquals(BigDecimal("100000"), result.usdOf("btc"))
        // ETH has a null value but a usd price, so only usdOf returns a number.
        assertNull(result.valueOf("ETH"))
        assertEquals(BigDecimal("3000"), result.usdOf("eth"))
    }

    @Test
    fun failuresGiveEmptyPricesAndFallbackCurrencies() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"currencies":[]}"""))
        server.enqueue(MockResponse().setBody("""{"currencies":["usd","chf"]}"""))

        // The 500 reply gives an empty price map rather than an exception.
        assertTrue(service.fetchPrices(listOf("BTC"), "usd").prices.isEmpty())
        assertEquals(PriceApiService.FALLBACK_CURRENCIES, service.fetchCurrencies())
        assertEquals(listOf("USD", "CHF"), service.fetchCurrencies())
        // The first takeRequest discards the price request; the second returns the first currency
        // call.
        assertEquals("/api/v1/price/currencies", server.run { takeRequest(); takeRequest().path })
    }
}
