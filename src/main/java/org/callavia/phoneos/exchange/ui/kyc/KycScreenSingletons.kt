/*
 * Composables for the KYC screen's fixed visuals: its title, the back arrow, two waiting panels
 * for launching the face check and checking its result, two field labels and a disclaimer. None
 * takes parameters or holds state, so callers only choose where each goes. Colours come from
 * CallaViaTheme.ex, sizes and spacing from ExchangeStyle, and text from string resources.
 */
package org.callavia.phoneos.exchange.ui.kyc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * The KYC screen's fixed pieces. Theme colours and strings are read when each composes, so theme
 * or locale changes show up.
 */
@Composable
internal fun KycTopBarTitle() {
    Text(
        stringResource(R.string.kyc_title),
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.title,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun BackIconContent() {
    // With contentDescription set to null, accessibility services get no label from this icon, so
    // any announcement must come from whatever wraps it.
    Icon(
        imageVector = Icons.Default.ArrowBack, contentDescription = null,
        tint = CallaViaTheme.ex.textPrimary,
    )
}

/**
 * Same layout as CheckingResultContent: icon, title, small spinner, hint. Only the icon and the strings
 * differ, so change both together to keep the two states alike.
 */
@Composable
internal fun LaunchingFaceContent() {
    // The column has no width modifier, so it wraps its widest child. Its children are centred
    // against that width, not against the screen.
    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is 40 dp and uses the same orange tint as the spinner below it, so the panel
        // reads as one accent colour.
        Icon(
            imageVector = Icons.Default.CameraAlt, contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = CallaViaTheme.ex.orange,
        )
        // A medium gap sits below the icon and small gaps sit between the title, spinner and hint.
        // This gives the panel a visible top section.
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        Text(
            stringResource(R.string.kyc_launching_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        // No progress value is passed, so the indicator is indeterminate and keeps spinning for as
        // long as this content is composed.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = CallaViaTheme.ex.orange, strokeWidth = 2.dp,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        Text(
            stringResource(R.string.kyc_launching_hint),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.caption,
        )
    }
}

@Composable
internal fun CheckingResultContent() {
    Column(
        modifier = Modifier.padding(ExchangeStyle.Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // HourglassTop is the only visual difference from the launching panel's CameraAlt. The
        // title and hint strings are the other difference.
        Icon(
            imageVector = Icons.Default.HourglassTop, contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = CallaViaTheme.ex.orange,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        Text(
            stringResource(R.string.kyc_checking_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = CallaViaTheme.ex.orange, strokeWidth = 2.dp,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
        Text(
            stringResource(R.string.kyc_checking_hint),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.caption,
        )
    }
}

@Composable
internal fun RealNameLabel() {
    // The labels reuse the hint style, caption size in textSecondary, so they sit visually below
    // the field text.
    Text(
        stringResource(R.string.kyc_label_real_name),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.caption,
    )
}

@Composable
internal fun IdCardLabel() {
    Text(
        stringResource(R.string.kyc_label_id_card),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.caption,
    )
}

@Composable
internal fun DisclaimerContent() {
    // fillMaxWidth makes TextAlign.Center centre each wrapped line across the full width. The 14
    // dp padding is a literal rather than an ExchangeStyle.Spacing value, so spacing-scale changes
    // won't reach it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title uses captionSmall and the body uses micro. Both are smaller than the caption
        // labels, which keeps the disclaimer the least prominent text.
        Text(
            stringResource(R.string.kyc_disclaimer_title), color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        Text(
            stringResource(R.string.kyc_disclaimer_body),
            color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro,
            textAlign = TextAlign.Center,
        )
    }
}
