package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Draws count dots with only the one at index widened. An index outside 0 until count leaves every
 * dot idle, and a count of 0 draws nothing. With 3 dots the row is 22 + 7 + 7 + 2 × 7 = 50dp wide.
 */
@Composable
private fun DotsIndicator(index: Int, count: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        repeat(count) { i ->
            val active = i == index
            // RoundedCornerShape(50) is 50 percent, so idle 7dp dots are circles and the active
            // 22dp dot is a pill.
            Box(
                Modifier
                    .height(7.dp)
                    .width(if (active) 22.dp else 7.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (active) CallaViaTheme.ex.orange else OnbPalette.dotIdle),
            )
        }
    }
}

@Composable
private fun CtaButton(onClick: () -> Unit) {
    // The 25dp corners are half the 50dp height, giving fully round ends. Clip comes before
    // background and clickable so the gradient and the touch ripple stay inside that shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(
                Brush.verticalGradient(
                    listOf(OnbPalette.orangeLight, CallaViaTheme.ex.orange),
                ),
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.onb_cta_enter), color = Color.White, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("→", color = Color.White, fontSize = 18.sp)
    }

}
