package org.callavia.phoneos.ui.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * onCta can only fire on the last page.
 */
@Composable
private fun PageScaffold(
    page: OnbPage,
    index: Int,
    pageCount: Int,
    isLast: Boolean,
    onCta: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0.52f to CallaViaTheme.ex.card,
                    1.0f to OnbPalette.warm,
                ),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(50.dp))
        // weight(1f) gives the illustration all height left over after the spacer, text and bottom
        // block, centred in that space.
        Box(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) { page.illus() }
        Column(Modifier.padding(horizontal = 30.dp)) {
            Text(
                stringResource(page.headRes),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = 23.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(page.subRes),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = 13.5.sp,
                lineHeight = 22.sp,
            )
        }
        Column(
            modifier = Modifier.padding(start = 30.dp, top = 22.dp, end = 30.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DotsIndicator(index, pageCount)
            // Pages other than the last get a 50dp spacer in place of the button, so the bottom
            // block never collapses to just the dots.
            if (isLast) CtaButton(onCta) else Spacer(Modifier.height(50.dp))
        }
    }
}
