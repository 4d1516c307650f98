/*
 * Turns string signals from a collected Flow into navigation calls on the given controller.
 * Unrecognised strings and the placeholder signal cause no navigation.
 */
package org.callavia.phoneos.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects navigation signals and navigates accordingly.
 */
class NavigationSignalCollector(
    private val navController: NavHostController
) : FlowCollector<String> {
    override suspend fun emit(signal: String) {
        // Matching is exact and case-sensitive, and "navigate_to_import" opens the Mine route
        // rather than a separate import screen.
        when (signal) {
            "navigate_to_binding" -> navController.navigate(Screen.AddressBinding.route) {
                // Single-top stops a repeated signal from stacking a duplicate of the top
                // destination.
                launchSingleTop = true
            }
            "navigate_to_import" -> navController.navigate(Screen.Mine.route) {
                launchSingleTop = true
            }
            "navigate_to_unbind" -> navController.navigate(Screen.UnbindWallet.route) {
                launchSingleTop = true
            }
            "show_import_placeholder" -> {
                // No navigation for this signal
            }
        }
    }
}
