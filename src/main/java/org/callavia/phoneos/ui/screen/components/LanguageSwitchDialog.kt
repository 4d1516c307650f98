/*
 * Shows a language picker dialog whose rows are stateless LanguageOption entries driven by a
 * selection held in LanguageSwitchDialog. Tapping a row only changes that local selection. Nothing
 * is applied until OK runs, which closes the dialog first and then hands the chosen tag to
 * LocaleHelper.
 */
package org.callavia.phoneos.ui.screen.components

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.core.LocaleHelper
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Modal that lets the user pick between the three supported locales (zh-CN /
 * zh-TW / en) and applies the choice via [LocaleHelper.switchLanguage].
 *
 * The dialog is dismissed on confirm; the language is only switched when the
 * selection differs from the saved tag.
 *
 * If the activity context is not available (e.g. previews), the language
 * switch is skipped.
 */
@Composable
fun LanguageSwitchDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The safe cast gives null for any context that is not itself an Activity, including a wrapper
    // around one, and OK then only closes the dialog.
    val activity = context as? Activity
    // The remember has no keys, so the saved tag is read once while this dialog stays composed. If
    // the saved tag is none of the three, no row starts selected, and picking any row counts as a
    // change.
    val currentTag = remember { LocaleHelper.savedLanguageTag(context) }
    // The selection starts equal to the saved tag, so pressing OK without tapping a row only
    // dismisses.
    var selectedTag by remember { mutableStateOf(currentTag) }

    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.language_switch_title),
        content = {
            LanguageOption(
                tag = "zh-CN",
                label = stringResource(R.string.language_zh_cn),
                selected = selectedTag == "zh-CN",
                onSelect = { selectedTag = "zh-CN" },
            )
            LanguageOption(
                tag = "zh-TW",
                label = stringResource(R.string.language_zh_tw),
                selected = selectedTag == "zh-TW",
                onSelect = { selectedTag = "zh-TW" },
            )
            LanguageOption(
                tag = "en",
                label = stringResource(R.string.language_en),
                selected = selectedTag == "en",
                onSelect = { selectedTag = "en" },
            )
        },
        buttons = {
            PillCtaButton(
                text = stringResource(R.string.common_ok),
                onClick = {
                    onDismiss()
                    if (activity != null && selectedTag != currentTag) {
                        // This runs after onDismiss in the same click, so the dialog has already
                        // been asked to close before the locale switch begins.
                        LocaleHelper.switchLanguage(activity, selectedTag)
                    }
                },
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Cancel only calls onDismiss, so whatever row was picked is discarded and the
                // saved language is untouched.
                Text(
                    text = stringResource(R.string.common_cancel),
                    color = CallaViaTheme.ex.textSecondary,
                )
            }
        },
    )
}

/**
 * The selected state comes from the caller, and the row and its radio both report taps through the
 * same onSelect.
 */
@Composable
private fun LanguageOption(
    tag: String,
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(vertical = ExchangeStyle.Spacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio has its own onClick, so taps on it reach onSelect directly rather than through
        // the row's clickable.
        RadioButton(
            selected = selected,
            onClick = onSelect,
            colors = RadioButtonDefaults.colors(
                selectedColor = CallaViaTheme.ex.orange,
                unselectedColor = CallaViaTheme.ex.cardBorder,
            ),
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
        Text(
            text = label,
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
        )
    }
}
