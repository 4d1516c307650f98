/*
 * Shows a full-screen picker with three fixed language choices, tagged "zh-CN", "zh-TW" and "en",
 * above a confirm button. The chosen tag lives in one piece of Compose state that starts from the
 * tag LocaleHelper has saved. Each LanguageCard gets only a Boolean derived from that state and a
 * lambda that overwrites it, so exactly one card can look selected at a time. Confirming passes
 * the current tag on only through LocaleHelper; the onDone fallback receives no tag.
 */
package org.callavia.phoneos.ui.screen.components

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.core.LocaleHelper
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Language selection screen.
 *
 * Confirming switches the language through `LocaleHelper.switchLanguage(...)`
 * when hosted in an activity; otherwise `onDone` is called.
 */
@Composable
fun LanguageSelectScreen(onDone: () -> Unit = {}) {
    val context = LocalContext.current
    // The safe cast yields null whenever the composition's context is not itself an Activity, for
    // example a wrapping context or a preview, and that null later sends the confirm button down
    // the onDone branch.
    val activity = context as? Activity

    // This read has no remember keys, so the saved tag is read once when the screen enters
    // composition; later changes to the saved tag do not reset the highlighted card.
    val initialTag = remember { LocaleHelper.savedLanguageTag(context) }
    // This uses plain remember rather than rememberSaveable, so an unconfirmed choice survives
    // recomposition but not recreation of the hosting activity. If the saved tag matches none of
    // the three literals below, no card is highlighted, yet confirming still passes that tag
    // unchanged.
    var selected by remember { mutableStateOf(initialTag) }

    Column(
        Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = ExchangeStyle.Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(64.dp))
        Text(
            text = stringResource(R.string.lang_select_title),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.displayLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        Text(
            text = stringResource(R.string.lang_select_subtitle),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.bodySmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(40.dp))

        // Each card compares against and assigns the same literal tag; adding a language means
        // adding a card whose two literals agree, or it could never appear selected.
        LanguageCard(
            label = stringResource(R.string.lang_select_label_zh_cn),
            selected = selected == "zh-CN",
            onClick = { selected = "zh-CN" },
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        LanguageCard(
            label = stringResource(R.string.lang_select_label_zh_tw),
            selected = selected == "zh-TW",
            onClick = { selected = "zh-TW" },
        )
        Spacer(Modifier.height(ExchangeStyle.Spacing.md))
        LanguageCard(
            label = stringResource(R.string.lang_select_label_en),
            selected = selected == "en",
            onClick = { selected = "en" },
        )

        // A weighted spacer inside the Column takes all leftover height, which pins the button
        // near the bottom no matter how tall the screen is.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = {
                if (activity != null) {
                    // On this branch onDone is not invoked, so any navigation a caller puts in
                    // onDone runs only when no Activity is available.
                    LocaleHelper.switchLanguage(activity, selected)
                } else {
                    onDone()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(ExchangeStyle.pillHeight),
            shape = RoundedCornerShape(ExchangeStyle.pillRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = CallaViaTheme.ex.orange,
                contentColor = Color.White,
            ),
        ) { Text(stringResource(R.string.lang_select_cta)) }

        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun LanguageCard(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // All three visual values switch on the same flag. For example, a selected card gets an orange
    // 1 dp border on orangeBg, while an unselected card gets the theme's cardBorder colour and
    // width on the plain card colour.
    val borderColor = if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.cardBorder
    val bgColor = if (selected) CallaViaTheme.ex.orangeBg else CallaViaTheme.ex.card
    val borderWidth = if (selected) 1.dp else ExchangeStyle.cardBorderWidth
    // Modifier order matters here. The background and border are drawn on the full 64 dp row, and
    // clickable comes before padding, so the whole card, padding included, is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(bgColor, RoundedCornerShape(ExchangeStyle.cardRadius))
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(ExchangeStyle.cardRadius),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = ExchangeStyle.Spacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label fill the space the icon leaves, keeping the icon at the right
        // edge however long the localized label is.
        Text(
            text = label,
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // The icon has no content description; only the label text gives the card its meaning, and
        // the icon repeats the selection state visually.
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (selected) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary,
            modifier = Modifier.size(24.dp),
        )
    }
}
