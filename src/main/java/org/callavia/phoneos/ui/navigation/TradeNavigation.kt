package org.callavia.phoneos.ui.navigation

import androidx.navigation.NavHostController

/**
 * Opens the Trade screen, removing the Prediction route from the back stack.
 */
fun navigateToTrade(navController: NavHostController) {
    navController.navigate(Screen.Trade.route) {
        // inclusive also removes the Prediction entry itself, so Back skips it.
        popUpTo(Screen.Prediction.route) { inclusive = true }
        launchSingleTop = true
    }
}
