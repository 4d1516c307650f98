/*
 * Drives a real NavHost through string signals and through navigateToTrade, then reads the
 * controller's back stack to prove where each one lands. Every emit and every read runs on the
 * Compose idle thread, so it sees navigation that has already finished.
 */
package org.callavia.phoneos.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationSignalsTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var navController: NavHostController

    /**
     * Each destination only shows its route as text. The controller is captured here so the
     * helpers below can read it.
     */
    private fun showGraph() = compose.setContent {
        navController = rememberNavController()
        NavHost(navController, startDestination = Screen.Trade.route) {
            listOf(Screen.Trade, Screen.Mine, Screen.AddressBinding, Screen.UnbindWallet, Screen.Prediction)
                .forEach { screen -> composable(screen.route) { Text(screen.route) } }
        }
    }

    private fun route() = compose.runOnIdle { navController.currentDestination?.route }

    private fun backStack() = compose.runOnIdle { navController.currentBackStack.value.mapNotNull { it.destination.route } }

    @Test
    fun signalsOpenTheirPagesOnceAndUnknownOnesDoNothing() {
        showGraph()
        val collector = compose.runOnIdle { NavigationSignalCollector(navController) }
        fun emit(signal: String) = compose.runOnIdle { runBlocking { collector.emit(signal) } }

        emit("navigate_to_binding")
        // The repeated signal must not push a second binding page, so the stack stays trade, then
        // address_binding.
        emit("navigate_to_binding")
        assertEquals(listOf("trade", "address_binding"), backStack())
        emit("navigate_to_unbind")
        assertEquals("unbind_wallet", route())
        emit("navigate_to_import")
        assertEquals("mine", route())
        // Neither the placeholder signal nor an unknown name moves away from mine.
        emit("show_import_placeholder")
        emit("something_else")
        assertEquals("mine", route())
    }

    @Test
    fun navigateToTradeDropsThePredictionPage() {
        showGraph()
        compose.runOnIdle { navController.navigate(Screen.Prediction.route) }

        // The stack starts as trade then prediction. navigateToTrade must pop prediction rather
        // than push another trade entry.
        compose.runOnIdle { navigateToTrade(navController) }

        assertEquals(listOf("trade"), backStack())
    }
}
