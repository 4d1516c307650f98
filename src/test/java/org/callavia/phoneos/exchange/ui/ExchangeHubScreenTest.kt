/*
 * Hosts ExchangeHubScreen in an activity that poses as a Hilt component manager, so the hub's view
 * models are built on the test's rig without the app's Hilt graph. The test queues the answers the
 * asset view needs, then builds the host. It hands the host the rig before setup creates the
 * activity, and waits for the USDT row. It then checks the route a Deposit tap emits and that the
 * Prediction tab opens its page.
 */
package org.callavia.phoneos.exchange.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.Proxy
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Hosts the hub while the app's Hilt component is not in the build: hiltViewModel() asks the
 * activity, as a Hilt component manager, for its view model keys; with none, Hilt hands every view
 * model to the activity's default factory, which builds the app's view models on the test's rig.
 */
class ExchangeHubHost : ComponentActivity(), GeneratedComponentManager<Any> {
    /**
     * Set by the test after the activity is built and before setup, since the view models created
     * in onCreate read it.
     */
    lateinit var rig: ExchangeTestRig
    /**
     * Collects each route the hub passes to onNavigate, in order.
     */
    val routes = mutableListOf<String>()

    /**
     * A dynamic proxy implementing GeneratedComponent and Hilt's activity creator entry point,
     * looked up by class name. It answers getViewModelKeys with an empty map and hashCode with an
     * identity hash, and returns null for every other method.
     */
    private val component: Any = Class.forName("dagger.hilt.android.internal.lifecycle.HiltViewModelFactory\$ActivityCreatorEntryPoint").let { entry ->
        Proxy.newProxyInstance(entry.classLoader, arrayOf(GeneratedComponent::class.java, entry)) { proxy, method, _ ->
            when (method.name) {
                "getViewModelKeys" -> emptyMap<Class<*>, Boolean>()
                "hashCode" -> System.identityHashCode(proxy)
                else -> null
            }
        }
    }

    override fun generatedComponent(): Any = component

    /**
     * Builds only the two view models the hub asks for, each on the rig's repository and auth
     * manager; any other class fails with its name.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            AccountDetailViewModel::class.java -> AccountDetailViewModel(rig.repository, rig.authManager)
            PredictionMarketViewModel::class.java -> PredictionMarketViewModel(rig.repository, rig.authManager)
            else -> error("no view model $modelClass in this test")
        } as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ExchangeHubScreen(onNavigate = { routes += it }) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExchangeHubScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val rig = ExchangeTestRig()

    @After
    fun stop() = rig.shutdown()

    /** An asset action emits its route through onNavigate; tapping a tab brings its page. */
    @Test
    fun assetActionRoutesAndTabOpensItsPage() {
        rig.authManager.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/exAssetV3/exchangeUserAsset/assetStat", ok("""{"assetTotal":"12.5","assetCnyTotal":"84.5"}"""))
        rig.on("GET", "/prozuul/futures/orderProbe/publicInfoMarket/fxRates", ok("""{"USD/CNH":7.1}"""))
        // Not wrapped by ok(); this answer carries code 200 itself.
        rig.on("POST", "/prozuul/exAssetV3/coinConfig/coinConfigPage", """{"code":200,"data":[{"id":2,"coinName":"USDT"}]}""")
        rig.on("POST", "/prozuul/exOrderV3/orderManage/findExchangeUserAsset", ok("""[{"coinName":"USDT","available":5.0,"freeze":1.0}]"""))
        val controller = Robolectric.buildActivity(ExchangeHubHost::class.java)
        // The rig is set between construction and setup(). setup runs onCreate, which composes the
        // screen and creates the view models that read the lateinit rig; set later, that read
        // would throw.
        val hub = controller.get().apply { rig = this@ExchangeHubScreenTest.rig }
        controller.setup()

        // The row appears only after the queued asset answers arrive, so the test waits instead of
        // asserting at once.
        until("the asset row") { compose.onAllNodes(hasText("USDT")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("USDT").performClick()
        compose.onNodeWithText("Deposit").performClick()
        // Tapping the USDT row and then Deposit emits deposit/USDT, the action joined to the coin
        // name.
        assertEquals(listOf("deposit/USDT"), hub.routes)

        compose.onNodeWithText("Prediction").performClick()
        compose.onNodeWithText("Crypto · 15 min").assertIsDisplayed()
    }
}
