/*
 * Edits two SharedPreferences files and a few process-wide settings from one screen. The AI fields
 * are read once into local state. They reach `callavia_ai_settings` only when Save is pressed, and
 * are trimmed on the way. The auto-start, agent-mesh and dark-mode switches instead write as soon
 * as they are toggled. Opening beta feedback replaces the whole screen with FeedbackScreen until
 * its back action clears the flag.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import org.callavia.phoneos.R
import org.callavia.phoneos.agent.dissipative.DissipativeConfig
import org.callavia.phoneos.agent.dissipative.DissipativeEngine
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.ui.screen.components.LanguageSwitchDialog
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ThemePreferences

/**
 * Settings: AI endpoint, key, model and local model in `callavia_ai_settings`, dark mode,
 * language, the node's auto start, the agent mesh (the dissipative engine), chain info, app version, beta feedback and clearing the AI settings.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    walletAddress: String = "",
) {
    val context = LocalContext.current
    val ex = CallaViaTheme.ex
    // Remembered so every recomposition uses the same preferences handle.
    val prefs = remember { context.getSharedPreferences("callavia_ai_settings", Context.MODE_PRIVATE) }
    // getString is typed nullable, so the elvis repeats the default. An absent key gives the
    // default URL.
    var apiUrl by remember { mutableStateOf(prefs.getString(Constants.KEY_AI_API_URL, Constants.DEFAULT_AI_API_URL) ?: Constants.DEFAULT_AI_API_URL) }
    var apiKey by remember { mutableStateOf(prefs.getString("ai_api_key", "") ?: "") }
    var model by remember { mutableStateOf(prefs.getString("ai_model", "gpt-4o") ?: "gpt-4o") }
    var useLocal by remember { mutableStateOf(prefs.getBoolean("use_local_model", false)) }
    // A second file, named by Constants.DATASTORE_NAME, holds the node auto-start flag.
    val settings = remember { context.getSharedPreferences(Constants.DATASTORE_NAME, Context.MODE_PRIVATE) }
    var autoStart by remember { mutableStateOf(settings.getBoolean(Constants.KEY_NODE_AUTO_START, false)) }
    // Read once from a fresh DissipativeConfig and not observed afterwards. A change made
    // elsewhere shows only when this screen composes again.
    var agentMesh by remember { mutableStateOf(DissipativeConfig(context).enabled) }
    var showLanguage by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }

    // All the state above is remembered before this branch, so unsaved AI edits survive a visit to
    // feedback. The settings column and the language dialog are not composed meanwhile.
    if (showFeedback) {
        FeedbackScreen(
            appVersion = Constants.APP_VERSION_NAME,
            walletAddress = walletAddress,
            rpcEndpoint = Constants.RPC_URL,
            onBack = { showFeedback = false },
        )
        return
    }

    Column(Modifier.fillMaxSize().background(ex.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = ex.textPrimary) }
            Text(stringResource(R.string.settings_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(stringResource(R.string.settings_ai_config), color = ex.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(apiUrl, { apiUrl = it }, label = { Text(stringResource(R.string.settings_api_url)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(apiKey, { apiKey = it }, label = { Text(stringResource(R.string.settings_api_key)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(model, { model = it }, label = { Text(stringResource(R.string.settings_model)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        SettingSwitch(stringResource(R.string.settings_use_local_model), useLocal) { useLocal = it }
        // Writes all four AI values in one edit. Anything typed but not saved is lost when the
        // screen leaves composition.
        TextButton(onClick = {
            prefs.edit {
                putString(Constants.KEY_AI_API_URL, apiUrl.trim())
                putString("ai_api_key", apiKey.trim())
                putString("ai_model", model.trim())
                putBoolean("use_local_model", useLocal)
            }
        }) { Text(stringResource(R.string.action_save)) }

        Text(stringResource(R.string.settings_general), color = ex.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // checked is true only for MODE_DARK, so any other mode shows as off. Turning it off
        // writes MODE_LIGHT explicitly.
        SettingSwitch(stringResource(R.string.settings_dark_mode), ThemePreferences.themeMode.value == ThemePreferences.MODE_DARK) {
            ThemePreferences.setThemeMode(context, if (it) ThemePreferences.MODE_DARK else ThemePreferences.MODE_LIGHT)
        }
        SettingRow(stringResource(R.string.settings_language), "") { showLanguage = true }
        // Local state is updated first so the switch moves at once, then the flag is persisted.
        SettingSwitch(stringResource(R.string.settings_auto_start), autoStart) {
            autoStart = it
            settings.edit { putBoolean(Constants.KEY_NODE_AUTO_START, it) }
        }
        Text(stringResource(R.string.settings_auto_start_desc), color = ex.textSecondary, fontSize = 12.sp)
        // Persists the flag before starting or stopping the engine.
        SettingSwitch(stringResource(R.string.settings_agent_mesh), agentMesh) {
            agentMesh = it
            DissipativeConfig(context).enabled = it
            if (it) DissipativeEngine.start(context) else DissipativeEngine.stop(context)
        }

        Text(stringResource(R.string.settings_chain_info), color = ex.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        SettingRow(stringResource(R.string.settings_rpc_endpoint), Constants.RPC_URL)
        SettingRow(stringResource(R.string.settings_block_explorer), Constants.BLOCK_EXPLORER_URL)
        SettingRow(stringResource(R.string.settings_app_version), Constants.APP_VERSION_NAME)
        SettingRow(stringResource(R.string.settings_beta_feedback), stringResource(R.string.settings_beta_feedback_desc)) { showFeedback = true }
        // Clears every key in `callavia_ai_settings` and resets the fields to the same defaults
        // used when loading. The auto-start file and the theme are untouched.
        SettingRow(stringResource(R.string.settings_clear_data), stringResource(R.string.settings_clear_data_desc)) {
            prefs.edit { clear() }
            apiUrl = Constants.DEFAULT_AI_API_URL; apiKey = ""; model = "gpt-4o"; useLocal = false
        }
    }
    // Composed after the column, so the dialog sits above the settings.
    if (showLanguage) LanguageSwitchDialog(onDismiss = { showLanguage = false })
}

/**
 * The switch only reflects checked. The caller must update its own state in onChange, or the
 * switch springs back. The label takes the remaining width.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CallaViaTheme.ex.textPrimary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The row is clickable only when onClick is given. An empty value hides the second line, which is
 * why the language row shows just its label.
 */
@Composable
private fun SettingRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 8.dp)) {
        Text(label, color = CallaViaTheme.ex.textPrimary)
        if (value.isNotEmpty()) Text(value, color = CallaViaTheme.ex.textSecondary, fontSize = 12.sp)
    }
}
