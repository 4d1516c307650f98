/*
 * Tests the DApp discovery view model and repository over a real Room database from AppModule and
 * a discovery API built on the rig's Retrofit. The view model starts fetching the discovery page
 * as soon as it is constructed. Tests stub replies by method and path with rig.on, then poll its
 * state with waitFor until it settles. Favourites and visit history go through the repository into
 * the database, which is emptied after each test.
 */
package org.callavia.phoneos.dapp

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.di.AppModule
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DAppDiscoveryTest {

    /**
     * Stubs server replies, records requests and supplies the Retrofit instance the API is built
     * from.
     */
    private val rig = ExchangeTestRig()
    private val db = AppModule.provideAppDatabase(rig.context)
    private val repo = DAppRepository(db.dappDao())
    private val api = ExchangeNetworkModule.provideDAppApi(rig.retrofit)

    /**
     * Runs the check first, then idles the main looper and sleeps 10 ms between tries; Kotlin's
     * check throws IllegalStateException "timed out" once 5 seconds have passed.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun tearDown() {
        // Room does not allow clearAllTables on the main thread, so it runs on a new thread that
        // is joined before the rig shuts down.
        Thread { db.clearAllTables() }.run { start(); join() }
        rig.shutdown()
    }

    @Test
    fun discoveryPageComesFromTheServerWithTheDefaultBannerColour() {
        // The banner has no colour and the only featured entry has a null color_hex, so the banner
        // colour must come from the client's default.
        rig.on("GET", "/prozuul/dapp/discover", """{"banner":{"title":"New","subtitle":"s","cta_label":"Go","cta_url":"https://go.example"},
            "featured":[{"name":"Swap","url":"https://swap.example","emoji":"S","description":"d","category":"DeFi","tag":null,"tvl":null,"color_hex":null}],
            "categories":["DeFi","NFT"],"by_category":{"DeFi":[]}}""")
        val vm = DAppDiscoveryViewModel(api, repo)
        // Waits for both the end of loading and the featured entry, so the page asserted on is the
        // server's and not an earlier one.
        waitFor { !vm.uiState.value.isLoading && vm.uiState.value.page.featured.firstOrNull()?.name == "Swap" }
        assertEquals("#F69155", vm.uiState.value.page.banner?.colorHex)
        // The active category starts as the first of the server's categories.
        assertEquals("DeFi", vm.uiState.value.activeCategory)
        vm.onSelectCategory("NFT")
        vm.onSearchChange("ape")
        // Choosing a category and typing a search are held side by side; neither resets the other.
        assertEquals("NFT" to "ape", vm.uiState.value.activeCategory to vm.uiState.value.searchQuery)
    }

    @Test
    fun discoveryFallsBackToTheLocalPageWhenTheServerFails() {   // failure
        val vm = DAppDiscoveryViewModel(api, repo)
        waitFor { rig.requests.any { it.path == "/prozuul/dapp/discover" } && !vm.uiState.value.isLoading }
        val fallback = LOCAL_DISCOVERY_FALLBACK
        // The local fallback page replaces the server's, and its first category becomes active.
        assertEquals(fallback.categories, vm.uiState.value.page.categories)
        assertEquals(fallback.categories.first(), vm.uiState.value.activeCategory)
        // A failed fetch that falls back shows no error message.
        assertEquals(null, vm.uiState.value.errorMessage)
    }

    @Test
    fun favouritesToggleByUrlAndVisitsAreKept() = runBlocking {
        val vm = DAppDiscoveryViewModel(api, repo)
        val entry = DAppDiscoveryEntry("Swap", "https://swap.example", "S", "d", "DeFi")
        // Toggling is keyed by URL; a second toggle of the same entry removes it.
        vm.toggleFavorite(entry)
        waitFor { vm.uiState.value.favoritesUrls == listOf("https://swap.example") }
        assertTrue(repo.isFavorite("https://swap.example"))
        vm.toggleFavorite(entry)
        waitFor { vm.uiState.value.favoritesUrls.isEmpty() }
        assertFalse(repo.isFavorite("https://swap.example"))

        vm.recordVisit("https://swap.example", "Swap")
        // history is a Flow, so each poll takes its first emission inside runBlocking; the visit
        // is written asynchronously.
        waitFor { runBlocking { repo.history(10).first() }.isNotEmpty() }
        assertEquals("Swap", repo.history(10).first().single().title)
        // clearHistory empties the table the next read sees.
        repo.clearHistory()
        assertTrue(repo.history(10).first().isEmpty())
    }

    @Test
    fun serverSideWalletConnectPairingPostsTheUri() = runBlocking {
        // The reply uses snake_case keys, which map to the response's sessionId field.
        rig.on("POST", "/prozuul/dapp/wc/pair", """{"ok":true,"session_id":"s-1"}""")
        val reply = api.pairWalletConnect(WcPairRequest("0xabc", "wc:topic@2?relay-protocol=irn&symKey=00"))
        assertEquals(WcPairResponse(ok = true, sessionId = "s-1"), reply)
        val sent = rig.take("/prozuul/dapp/wc/pair").body.readUtf8()
        // The request body is sent with snake_case keys; the sent text is the assertion message,
        // so a failure shows it.
        assertTrue(sent, sent.contains("\"wallet_address\":\"0xabc\"") && sent.contains("\"pair_uri\":\"wc:topic"))
    }
}
