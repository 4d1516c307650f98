/*
 * Renders the AI chat tab from ProAIChatViewModel's flows, which are collected with lifecycle
 * awareness. Top to bottom it shows a header, an expandable agent card, the message list, quick
 * prompts while the chat is empty, a loading line, and an input row that switches between a text
 * field and a hold-to-talk button. Each message is dispatched by type to a user bubble, an
 * assistant bubble or a card. Cards that need a decision offer SwipeToConfirm plus a cancel
 * button. Toasts from the ViewModel are shown once and then consumed, and the holder for the
 * playing voice clip is handed to a disposal effect tied to the screen.
 */
package org.callavia.phoneos.ui.screen

import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.proai.ParsedAiResponse
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel
import org.callavia.phoneos.exchange.proai.ProAIUiMessage
import org.callavia.phoneos.exchange.ui.components.VideoCard
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * ProAI chat tab: text or hold-to-talk input, quick prompts, assistant replies and confirmation
 * cards that are confirmed by a swipe or cancelled.
 */
@Composable
fun ProAIChatScreen(
    onNavigateToSettings: () -> Unit,
    viewModel: ProAIChatViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so hidden
    // screens do not recompose.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val isRecording by viewModel.isRecording.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val voiceMode by viewModel.voiceMode.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()
    val agent by viewModel.agentInfo.collectAsStateWithLifecycle()
    val agentExpanded by viewModel.agentCardExpanded.collectAsStateWithLifecycle()
    val airdrop by viewModel.airdropHistory.collectAsStateWithLifecycle()
    val invites by viewModel.inviteStats.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val ex = CallaViaTheme.ex
    // The text typed so far. It is held only in composition, so it survives recomposition but not
    // a configuration change.
    var input by remember { mutableStateOf("") }
    // Shared holder for the MediaPlayer of the voice clip now playing. It lives as long as the
    // screen.
    val activeVoicePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so it runs once on entry. The result of ActiveVoicePlayerDisposable is what
    // runs when the screen leaves composition.
    DisposableEffect(Unit) { ActiveVoicePlayerDisposable(activeVoicePlayer) }
    // Restarts whenever the toast value changes. consumeToast is called after showing so the
    // ViewModel can clear it.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    // Keyed on the count only: it scrolls to the last item when a message is added or removed, not
    // when an existing message changes.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize().background(ex.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.proai_voice_trading_agent), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onNavigateToSettings) {
                Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.proai_settings_title), tint = ex.textPrimary)
            }
        }
        // The user's agent: its level; a tap shows its stats and loads the airdrop and invite figures.
        agent?.let { a ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(12.dp)).background(ex.card)
                    .clickable { viewModel.toggleAgentCard() }.padding(12.dp),
            ) {
                // levelLabel falls back to the raw level when absent.
                Text(stringResource(R.string.proai_agent_title_fmt, a.levelLabel ?: a.level, a.agentLevel), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                if (agentExpanded) {
                    // Stats come only from the agent info, shown while the card is expanded.
                    Text(stringResource(R.string.proai_agent_stats_fmt, a.xp, a.todayChatsUsed, a.dailyChatLimit, a.probeBalance.toString()), color = ex.textSecondary, fontSize = 12.sp)
                    Text(
                        stringResource(R.string.proai_agent_rewards_fmt, (airdrop?.balance ?: 0.0).toString(), invites?.totalInvited ?: a.invitedCount),
                        color = ex.textSecondary, fontSize = 12.sp,
                    )
                }
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by message id. Compose requires keys to be unique within the list,
            // so two messages with one id would fail at layout.
            items(
                messages.size,
                key = ItemsDefaultKeyLambda({ it.id }, messages),
                contentType = ItemsDefaultContentTypeLambda(ItemsDefaultNullLambda.INSTANCE, messages),
            ) { index -> ProAIMessageItem(messages[index], viewModel) }
        }
        // Quick prompts appear only while the chat is empty: the short label is shown, and the
        // full prompt text is sent.
        if (messages.isEmpty()) {
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    R.string.proai_quick_btc to R.string.proai_prompt_price,
                    R.string.proai_quick_buy to R.string.proai_prompt_buy,
                    R.string.proai_quick_positions to R.string.proai_prompt_positions,
                ).forEach { (label, prompt) ->
                    val text = stringResource(prompt)
                    // The prompt text was resolved above in composition, because stringResource
                    // cannot be called inside the click lambda.
                    Text(
                        stringResource(label), color = ex.orange, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(ex.orangeBg)
                            .clickable { viewModel.sendText(text) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
        // Shown under the list while the ViewModel reports loading.
        if (isLoading) Text(stringResource(R.string.proai_loading_ellipsis), color = ex.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Voice mode replaces the text field and send button with the hold-to-talk button.
            if (voiceMode) {
                HoldToTalkButton(isRecording, viewModel, Modifier.weight(1f))
            } else {
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, singleLine = true,
                    placeholder = { Text(stringResource(R.string.proai_input_hint)) },
                    modifier = Modifier.weight(1f),
                )
                // Disabled for blank input or while a reply loads. It sends the trimmed text, then
                // clears the field.
                TextButton(
                    enabled = input.isNotBlank() && !isLoading,
                    onClick = { viewModel.sendText(input.trim()); input = "" },
                ) { Text(stringResource(R.string.proai_send)) }
            }
            // Present in both modes, so the user can always switch input.
            TextButton(onClick = { viewModel.toggleVoiceMode() }) { Text(stringResource(R.string.proai_toggle_input)) }
        }
    }
}

/** Press and hold records; release sends, a cancelled press drops the recording. */
@Composable
private fun HoldToTalkButton(isRecording: Boolean, viewModel: ProAIChatViewModel, modifier: Modifier) {
    val ex = CallaViaTheme.ex
    // The latest polled amplitude, used only to tint the label while recording.
    var amplitude by remember { mutableFloatStateOf(0f) }
    // Keyed on isRecording. When it flips to false the running effect is cancelled at delay, and
    // the new one skips the loop. While recording, the amplitude is polled every 100 ms.
    LaunchedEffect(isRecording) {
        while (isRecording) {
            amplitude = viewModel.getVoiceAmplitude()
            delay(100)
        }
    }
    Box(
        modifier = modifier.height(48.dp).clip(RoundedCornerShape(24.dp))
            .background(if (isRecording) ex.orange else ex.card).border(1.dp, ex.cardBorder, RoundedCornerShape(24.dp))
            .pointerInput(Unit) {
                // pointerInput(Unit) installs this handler once. Recording starts on press.
                // tryAwaitRelease returns true on a normal release, which submits, and false when
                // the gesture is cancelled, which drops the recording.
                detectTapGestures(onPress = {
                    viewModel.startRecording()
                    if (tryAwaitRelease()) viewModel.stopAndSubmit() else viewModel.cancelRecording()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(if (isRecording) R.string.proai_release_send else R.string.proai_hold_to_talk),
            color = if (isRecording) Color.White.copy(alpha = 0.6f + 0.4f * amplitude.coerceIn(0f, 1f)) else ex.textPrimary,
        )
    }
}

@Composable
private fun ProAIMessageItem(msg: ProAIUiMessage, viewModel: ProAIChatViewModel) {
    val ex = CallaViaTheme.ex
    when (msg) {
        is ProAIUiMessage.User -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // A voice message with blank text shows a placeholder. Only voice bubbles are
            // clickable, to replay.
            Text(
                if (msg.isVoice && msg.text.isBlank()) stringResource(R.string.proai_voice_message_placeholder) else msg.text,
                color = Color.White,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(ex.orange)
                    .let { if (msg.isVoice) it.clickable(onClick = ReplayVoiceAction(viewModel, msg)) else it }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        is ProAIUiMessage.Assistant -> AssistantBubble(msg.text)
        is ProAIUiMessage.Pending -> AssistantBubble(stringResource(R.string.proai_loading_ellipsis))
        is ProAIUiMessage.Confirmation -> ConfirmationCard(msg, viewModel)
    }
}

@Composable
private fun AssistantBubble(text: String) {
    Text(
        text, color = CallaViaTheme.ex.textPrimary,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(CallaViaTheme.ex.card)
            .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun ConfirmationCard(msg: ProAIUiMessage.Confirmation, viewModel: ProAIChatViewModel) {
    // A video response draws its own VideoCard and returns early, so it gets no frame or actions.
    val text = when (val p = msg.parsed) {
        is ParsedAiResponse.VideoCardResponse -> {
            VideoCard(p.data.url, p.data.title, p.data.description, p.data.thumbnailUrl)
            return
        }
        is ParsedAiResponse.TradingConfirmation -> p.message
        is ParsedAiResponse.FuturesConfirmation -> p.message
        is ParsedAiResponse.EarnConfirmation -> p.message
        is ParsedAiResponse.WindConfirmation -> p.message
        is ParsedAiResponse.PriceWarning -> p.message
        is ParsedAiResponse.OrderExecuted -> p.message
        is ParsedAiResponse.PlainText -> p.text
        is ParsedAiResponse.MarketCard -> p.message ?: p.data.toString()
        is ParsedAiResponse.PortfolioCard -> p.message ?: p.data.toString()
        else -> stringResource(R.string.proai_message_unavailable)
    }
    // Only these five kinds get the swipe and cancel controls. The others just show their text.
    val needsConfirm = msg.parsed is ParsedAiResponse.TradingConfirmation || msg.parsed is ParsedAiResponse.FuturesConfirmation ||
        msg.parsed is ParsedAiResponse.EarnConfirmation || msg.parsed is ParsedAiResponse.WindConfirmation ||
        msg.parsed is ParsedAiResponse.PriceWarning
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CallaViaTheme.ex.card)
            .border(1.dp, CallaViaTheme.ex.orange, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text, color = CallaViaTheme.ex.textPrimary)
        if (needsConfirm) {
            // Both actions receive this message together with the ViewModel.
            SwipeToConfirm(onConfirmed = ExecuteConfirmationAction(msg, viewModel))
            TextButton(onClick = CancelConfirmationAction(viewModel, msg)) { Text(stringResource(R.string.proai_cancel)) }
        }
    }
}

/** A thumb dragged across the track; past 85 % of the track it confirms once. */
@Composable
private fun SwipeToConfirm(onConfirmed: () -> Unit) {
    val thumb = 44.dp
    // Thumb size in pixels for the current density, passed to the drag handler.
    val thumbPx = with(LocalDensity.current) { thumb.toPx() }
    // Filled by onSizeChanged; it stays 0 until the first layout.
    val trackWidth: MutableState<Float> = remember { mutableStateOf(0f) }
    val offset: MutableState<Float> = remember { mutableStateOf(0f) }
    // fired is a pointerInput key, so changing it restarts the input handler with the first
    // argument recomputed from the new value.
    val fired: MutableState<Boolean> = remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth().height(thumb).clip(RoundedCornerShape(22.dp)).background(CallaViaTheme.ex.orangeBg)
            .onSizeChanged { trackWidth.value = it.width.toFloat() }
            .testTag("swipe_to_confirm")
            .pointerInput(fired.value, SwipeToConfirmHandler(!fired.value, thumbPx, onConfirmed, trackWidth, offset, fired)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label sits centred on the track, under the thumb.
        Text(stringResource(R.string.proai_trade_action), color = CallaViaTheme.ex.orange, modifier = Modifier.align(Alignment.Center))
        // The thumb is drawn at the current drag offset along x, rounded to whole pixels.
        Box(
            Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }.size(thumb).clip(RoundedCornerShape(22.dp))
                .background(CallaViaTheme.ex.orange),
        )
    }
}
