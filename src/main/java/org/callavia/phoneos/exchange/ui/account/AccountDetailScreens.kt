/*
 * Three account detail pages share one frame and each gets its own AccountDetailViewModel. Each
 * screen collects the view model's state and starts its own load once, when it enters composition.
 * It then fills AccountDetailPage, which puts a back arrow and title above a scrolling column that
 * holds the screen's rows. The rewards and invite pages read inviteInfo from that state, and the
 * news page reads the announcement list and a map of loaded details keyed by announcement id.
 */
package org.callavia.phoneos.exchange.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ExchangeStyle

/** Route `account_rewards`: the invite count, level and reward of the account. */
@Composable
fun AccountRewardsScreen(onBack: () -> Unit, viewModel: AccountDetailViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, the load runs once each time the screen enters composition, not on every
    // recomposition caused by new state.
    LaunchedEffect(Unit) { viewModel.loadRewards() }
    AccountDetailPage(stringResource(R.string.account_detail_rewards_title), onBack) {
        val info = state.inviteInfo
        // Until inviteInfo arrives, or when it is null, the count and level rows show 0 rather
        // than an empty value.
        DetailRow(stringResource(R.string.account_invite_count_label), "${info?.count ?: 0}")
        DetailRow(stringResource(R.string.account_invite_level_label), "${info?.level ?: 0}")
        // The reward is formatted to four decimals before it goes into the resource format, so 1.5
        // becomes 1.5000 and a missing reward shows 0.0000.
        DetailRow(stringResource(R.string.account_invite_reward_label), stringResource(R.string.account_invite_reward_oz, "%.4f".format(info?.reward ?: 0.0)))
    }
}

/** Route `account_invite`: the user's invite code, to copy or share. */
@Composable
fun AccountInviteScreen(onBack: () -> Unit, viewModel: AccountDetailViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(Unit) { viewModel.loadInvite() }
    AccountDetailPage(stringResource(R.string.account_detail_invite_title), onBack) {
        // A code from the loaded state wins, and until the load fills inviteInfo the view model's
        // cached code stands in, so a known code can show at once.
        val code = state.inviteInfo?.inviteCode ?: viewModel.cachedInviteCode()
        Text(stringResource(R.string.account_invite_my_code), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        // When both sources are null the no-code text shows, and the copy and share buttons below
        // are left out.
        Text(code ?: stringResource(R.string.account_invite_no_code), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.displayLarge, fontWeight = FontWeight.Bold)
        if (code != null) {
            // Both strings are read here, during composition, because stringResource is composable
            // and cannot be called inside the onClick lambdas below.
            val shareText = stringResource(R.string.account_invite_share_text_format, code)
            val chooser = stringResource(R.string.account_invite_share_chooser)
            Row(horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm)) {
                // Copy puts the code on the clipboard as plain text with the clip label
                // invite_code.
                OutlinedButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("invite_code", code))
                }) { Text(stringResource(R.string.account_invite_copy_code)) }
                // The share text goes through a system chooser, and FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work even when the composition's context is not an Activity.
                OutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                    context.startActivity(Intent.createChooser(send, chooser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text(stringResource(R.string.account_invite_share)) }
            }
        }
    }
}

/** Route `account_news`: the announcements; tapping one loads and shows its text. */
@Composable
fun AccountNewsScreen(onBack: () -> Unit, viewModel: AccountDetailViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    // Only one announcement is open at a time, because a tap replaces openId. The value lives in
    // remember, so it resets when the screen leaves composition.
    var openId by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(Unit) { viewModel.loadNews() }
    AccountDetailPage(stringResource(R.string.account_detail_news_title), onBack) {
        state.announcements.forEach { item ->
            Column(Modifier.fillMaxWidth().clickable { openId = item.id; viewModel.loadNewsDetail(item.id) }.padding(vertical = ExchangeStyle.Spacing.sm)) {
                Text(item.title.orEmpty(), color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.SemiBold)
                // The body appears only under the open item, and only once newsDetails holds that
                // id with non-null content; until then only the title shows.
                if (openId == item.id) {
                    state.newsDetails[item.id]?.content?.let { Text(it, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall) }
                }
            }
        }
    }
}

/**
 * The frame shared by the detail screens: a fixed row with back arrow and title, then a full-width
 * column with large padding and small spacing that takes the screen's content as a ColumnScope
 * lambda.
 */
@Composable
private fun AccountDetailPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(CallaViaTheme.ex.card)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary) }
            Text(title, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Only this inner column scrolls, so the header row stays in place above long content.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(ExchangeStyle.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            content = content,
        )
    }
}

/**
 * The label takes the spare width through weight(1f), which pushes the value to the row's end.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = CallaViaTheme.ex.textSecondary)
        Text(value, color = CallaViaTheme.ex.textPrimary, fontWeight = FontWeight.Medium)
    }
}
