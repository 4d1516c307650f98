package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun PredictionTopScreen(onBack: () -> Unit = {}) {
    // Fills the whole screen with the exchange card colour, so any area EnhancedPredictionScreen
    // leaves uncovered still shows that background.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        EnhancedPredictionScreen()
    }
}
