/*
 * Renders the Pro AI settings page as a scrolling column of section headers and cards, plus a
 * dialog for choosing the chat model. Model, voice input, auto-read, trade confirmation and tool
 * count are collected from ProAIChatViewModel flows. Changes go back through its setter and toggle
 * methods, so a control only changes once the ViewModel emits a new value. Wake-word and
 * continuous-mode switches keep only local remembered state. The private row composables share one
 * layout of icon, weighted label and trailing element, and differ in that element and in how they
 * handle taps.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.proai.AiModel
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * Settings screen bound to a Hilt-provided ProAIChatViewModel; onBack defaults to a no-op, so the
 * back arrow does nothing unless the caller supplies navigation.
 */
@Composable
fun ProAISettingsScreen(
    onBack: () -> Unit = {},
    viewModel: ProAIChatViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so these four values stop updating while the host
    // lifecycle is below STARTED and resume with the latest emission afterwards.
    val autoSpeak by viewModel.autoSpeak.collectAsStateWithLifecycle()
    val voiceMode by viewModel.voiceMode.collectAsStateWithLifecycle()
    val confirmTrades by viewModel.confirmTrades.collectAsStateWithLifecycle()
    val aiModel by viewModel.aiModel.collectAsStateWithLifecycle()
    // Held only by remember in this composition, so both switches start off each time the screen
    // enters composition and are not sent to the ViewModel.
    var wakeWord by remember { mutableStateOf(false) }
    var continuousMode by remember { mutableStateOf(false) }

    // Controls dialog visibility; set true by the model row and set false by a selection,
    // dismissal or the Close button.
    var showModelPicker by remember { mutableStateOf(false) }

    // The dialog is its own window, so placing it before the Column does not affect the page
    // layout.
    if (showModelPicker) {
        ExchangeCustomDialog(
            onDismiss = { showModelPicker = false },
            title = stringResource(R.string.proai_settings_dialog_title),
            content = {
                AiModel.values().forEach { model ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Saves the choice and closes the dialog in one tap; the radio
                                // state comes from the collected aiModel, not from this local
                                // click.
                                viewModel.setAiModel(model)
                                showModelPicker = false
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the radio does not consume taps itself; the whole row
                        // is the single touch target and the radio only shows whether this model
                        // equals the current aiModel.
                        RadioButton(
                            selected = model == aiModel,
                            onClick = null,
                        )
                        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                        // weight(1f) lets the name and description column take the space left
                        // after the radio and spacer, wrapping long text instead of pushing the
                        // row wider.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = model.displayName,
                                color = CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.body,
                                fontWeight = FontWeight.Medium,
                            )
                            // Used as an expression, this when must cover every AiModel constant,
                            // so adding a constant will not compile until a description string is
                            // added here.
                            Text(
                                text = when (model) {
                                    AiModel.QWEN -> stringResource(R.string.proai_settings_dialog_qwen)
                                    AiModel.GEMINI -> stringResource(R.string.proai_settings_dialog_gemini)
                                },
                                color = CallaViaTheme.ex.textSecondary,
                                fontSize = ExchangeStyle.Type.captionSmall,
                            )
                        }
                    }
                }
            },
            buttons = {
                TextButton(onClick = { showModelPicker = false }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_close), fontWeight = FontWeight.SemiBold)
                }
            },
        )
    }

    // The whole page scrolls as one column, and the card background colour fills the screen behind
    // the sections.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card)
            .verticalScroll(rememberScrollState()),
    ) {
        // ── Top Bar ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the arrow and its content description come from shared resources, so screen
            // readers announce the common back label.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Text(
                text = stringResource(R.string.proai_settings_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

        /*-----------------------------------------------------------*/
        /*  Model Selection                                            */
        /*-----------------------------------------------------------*/
        SettingsSectionHeader(stringResource(R.string.proai_settings_section_model))
        // The only row on the page that runs a real action on tap, opening the model picker; its
        // value shows the current model's displayName.
        SettingsCard {
            SettingsClickRow(
                icon = Icons.Filled.SmartToy,
                label = stringResource(R.string.proai_settings_chat_model),
                value = aiModel.displayName,
                onClick = { showModelPicker = true },
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        /*-----------------------------------------------------------*/
        /*  Voice Settings                                            */
        /*-----------------------------------------------------------*/
        SettingsSectionHeader(stringResource(R.string.proai_settings_section_voice))
        SettingsCard {
            // The switch's new value is ignored and toggleVoiceMode is called instead, so the
            // shown state depends on the ViewModel flipping voiceMode and emitting it back.
            SettingsToggleRow(
                icon = Icons.Filled.Mic,
                label = stringResource(R.string.proai_settings_default_voice_input),
                checked = voiceMode,
                onToggle = { viewModel.toggleVoiceMode() },
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            // Same pattern as voice mode: toggleAutoSpeak flips the ViewModel state rather than
            // receiving the switch's new value.
            SettingsToggleRow(
                icon = Icons.Filled.VolumeUp,
                label = stringResource(R.string.proai_settings_auto_read),
                checked = autoSpeak,
                onToggle = { viewModel.toggleAutoSpeak() },
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            SettingsRow(
                icon = Icons.Filled.RecordVoiceOver,
                label = stringResource(R.string.proai_settings_voice_tone),
                value = stringResource(R.string.proai_settings_voice_tone_value),
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            SettingsRow(
                icon = Icons.Filled.Translate,
                label = stringResource(R.string.proai_settings_stt_dialect),
                value = stringResource(R.string.proai_settings_stt_dialect_value),
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            // Writes straight into the local remembered flag; nothing outside this composable
            // reads it.
            SettingsToggleRow(
                icon = Icons.Filled.FlashOn,
                label = stringResource(R.string.proai_wake_word),
                checked = wakeWord,
                onToggle = { wakeWord = it },
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            SettingsToggleRow(
                icon = Icons.Filled.PhoneIphone,
                label = stringResource(R.string.proai_continuous_mode),
                checked = continuousMode,
                onToggle = { continuousMode = it },
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        /*-----------------------------------------------------------*/
        /*  Trade Safety                                              */
        /*-----------------------------------------------------------*/
        SettingsSectionHeader(stringResource(R.string.proai_trade_safety))
        SettingsCard {
            // Unlike the two voice toggles, this passes the switch's new value to
            // setConfirmTrades, so the ViewModel stores exactly what the user chose.
            SettingsToggleRow(
                icon = Icons.Filled.Lock,
                label = stringResource(R.string.proai_settings_confirm_before_order),
                checked = confirmTrades,
                onToggle = { viewModel.setConfirmTrades(it) },
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            // The limit value is a literal string shown as is; it is not read from the ViewModel.
            SettingsRow(
                icon = Icons.Filled.AttachMoney,
                label = stringResource(R.string.proai_single_limit),
                value = "1000 sHKD",
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder)
            // The blocked-coins value is a fixed dash and is not read from the ViewModel.
            SettingsRow(
                icon = Icons.Filled.Block,
                label = stringResource(R.string.proai_blocked_coins),
                value = "—",
            )
        }

        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

        /*-----------------------------------------------------------*/
        /*  Tool Management                                           */
        /*-----------------------------------------------------------*/
        SettingsSectionHeader(stringResource(R.string.proai_tools))
        SettingsCard {
            // Collected inside the card lambda with collectAsState, which follows composition only
            // and not the lifecycle like the flows above; toInt then toString gives a whole-number
            // label.
            val toolCount by viewModel.toolCount.collectAsState()
            SettingsRow(
                icon = Icons.Filled.Build,
                label = stringResource(R.string.proai_tools),
                value = toolCount.toInt().toString(),
            )
        }

        // Trailing space so the last card is not flush with the bottom edge once the page is
        // scrolled to the end.
        Spacer(Modifier.height(32.dp))
    }
}

/* -------------------------------------------------------------------------- */
/*  Reusable composables                                                       */
/* -------------------------------------------------------------------------- */

@Composable
private fun SettingsSectionHeader(title: String) {
    // Section titles share horizontal padding of 20dp, 4dp more than the cards' 16dp, so headers
    // sit slightly inset from the card edges.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.bodySmall,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Wraps a group of rows in a rounded, full-width card with the same colour as the page background,
 * so only the shape and spacing set groups apart.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CallaViaTheme.ex.card),
    ) {
        // Passing the ColumnScope lambda straight through lets callers stack rows and dividers and
        // use ColumnScope modifiers inside the card.
        Column(content = content)
    }
}

/**
 * Read-only row: label on the left, secondary-coloured value and a chevron on the right; its
 * clickable modifier has an empty lambda, so taps run no action.
 */
@Composable
private fun SettingsRow(icon: ImageVector, label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = CallaViaTheme.ex.textSecondary)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        // weight(1f) gives the label all space not used by the icon, value and chevron, which
        // pushes the value to the trailing edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
        )
        Text(
            text = value,
            color = CallaViaTheme.ex.textSecondary,
            fontSize = ExchangeStyle.Type.body,
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = CallaViaTheme.ex.textSecondary,
        )
    }
}

/**
 * Same layout as SettingsRow, but taps call onClick and the value is drawn in the theme's orange
 * with medium weight to mark it as actionable.
 */
@Composable
private fun SettingsClickRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = CallaViaTheme.ex.textSecondary)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
        )
        // Long values are not limited here; a long model displayName takes width first, since the
        // weighted label only gets the remaining space.
        Text(
            text = value,
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = CallaViaTheme.ex.textSecondary,
        )
    }
}

/**
 * Row holding a label and a Switch; the row itself is not clickable, so only the Switch changes
 * state and reports the new Boolean through onToggle.
 */
@Composable
private fun SettingsToggleRow(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // Vertical padding is 10dp instead of the 14dp used by the other rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = CallaViaTheme.ex.textSecondary)
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body,
        )
        // Checked state comes entirely from the caller, so the switch only moves once the caller's
        // state changes; checked colours use a white thumb on the orange CTA track.
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = orangeCta,
                uncheckedTrackColor = CallaViaTheme.ex.chipBg,
            ),
        )
    }
}
