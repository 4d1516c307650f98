/*
 * Lays out the prediction page as one full-screen column on the exchange card colour, with a World
 * Cup button above the EnhancedPredictionScreen content. The button's click goes straight to the
 * caller's callback, so any navigation is left to whoever calls this composable.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/** The prediction page; its World Cup button opens the World Cup markets ([onOpenWorldCup]). */
@Composable
fun PredictionTopScreen(onBack: () -> Unit = {}, onOpenWorldCup: () -> Unit = {}) {
    // With top arrangement and start alignment, the button sits first and left-aligned, and the
    // prediction content follows beneath it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only horizontal padding is applied, so the button gets no vertical gap from the column's
        // top edge.
        OutlinedButton(onClick = onOpenWorldCup, Modifier.padding(horizontal = ExchangeStyle.Spacing.lg)) {
            Text(stringResource(R.string.btn_world_cup_prediction))
        }
        EnhancedPredictionScreen()
    }
}
