/*
 * Renders a feedback form where the user picks a category, enters a title and a description, sees
 * device and app details, and sends everything through FeedbackViewModel.submit. The view model's
 * uiState drives the screen. Submitting disables the button and shows a spinner. An Error whose
 * message is "title_empty" or "description_empty" marks the matching field. Success replaces the
 * form with a confirmation panel and, after 1.5 seconds, resets the view model and calls onBack.
 * The form values live in local remembered state and reach the view model only as arguments to
 * submit.
 */
package org.callavia.phoneos.ui.screen

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.feedback.FeedbackType
import org.callavia.phoneos.feedback.FeedbackUiState
import org.callavia.phoneos.feedback.FeedbackViewModel
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.success
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary
import org.callavia.phoneos.ui.theme.ExchangeStyle

/**
 * Feedback screen to report bugs, share feature requests,
 * or provide experience feedback.
 */
@Composable
fun FeedbackScreen(
    appVersion: String = "1.0.0",
    walletAddress: String = "",
    rpcEndpoint: String = "https://rpc.example/chain/node-rpc",
    onBack: () -> Unit,
    viewModel: FeedbackViewModel = hiltViewModel()
) {
    // collectAsState turns the view model's flow into Compose state. Each new value recomposes the
    // screen and restarts the LaunchedEffect keyed on it.
    val uiState by viewModel.uiState.collectAsState()

    // These use remember, not rememberSaveable, so the typed text and the selection last only as
    // long as this composition. The view model sees them only when submit is called.
    var title by remember { mutableStateOf("") }
    // Starts at BUG, so exactly one chip in the type row always shows as selected.
    var selectedType by remember { mutableStateOf(FeedbackType.BUG) }
    var description by remember { mutableStateOf("") }

    // Built once for the composition with no keys, because Build fields do not change while the
    // app runs. It joins manufacturer and model, then a middle dot, then the Android release. It
    // is shown in the info card but is not among the arguments passed to submit.
    val deviceInfo = remember {
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
    }

    // Navigate back on success after a short delay
    LaunchedEffect(uiState) {
        // The effect restarts whenever uiState changes, and the previous coroutine is cancelled. A
        // Success that is replaced before the delay ends therefore never reaches onBack. For any
        // state other than Success, this block does nothing.
        if (uiState is FeedbackUiState.Success) {
            try {
                // The 1500 ms pause keeps the confirmation panel on screen long enough to read
                // before the screen navigates away.
                delay(1500)
                // The view model is reset before onBack runs, so the reset is requested while this
                // screen is still the one collecting uiState.
                viewModel.resetState()
                onBack()
            } catch (e: Exception) {
                // Errors here are ignored
            }
        }
    }

    // A fixed header sits at the top. Below it is either the success panel or the scrolling form,
    // chosen by uiState.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button calls onBack directly, without resetState. Unlike the success path,
            // it leaves the view model's state as it is.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = textPrimary
                )
            }
            // Small gap that separates the back icon from the title block.
            Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
            // Title and subtitle are stacked, with the subtitle in the primary colour and a
            // smaller caption size.
            Column {
                Text(
                    stringResource(R.string.feedback_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
                Text(
                    stringResource(R.string.feedback_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = primary,
                    fontSize = ExchangeStyle.Type.captionSmall
                )
            }
        }

        // Success swaps out the whole form. title, description and selectedType are declared above
        // this branch, so they keep their values while the panel shows.
        if (uiState is FeedbackUiState.Success) {
            // Success state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Centred icon, heading and description for the confirmation state, inside a Box
                // that fills the remaining space.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = success
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
                    Text(
                        stringResource(R.string.feedback_success),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = textPrimary
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(
                        stringResource(R.string.feedback_success_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )
                }
            }
        } else {
            // Form
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 32.dp)
            ) {
                // Feedback type selector
                Text(
                    stringResource(R.string.feedback_type_label),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primary,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
                )
                // Each chip gets weight(1f), an equal share of the row's width. Adding an enum
                // entry makes every chip narrower.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips follow the declaration order of FeedbackType.entries. Tapping one
                    // changes only the local selectedType, and nothing is sent until submit.
                    FeedbackType.entries.forEach { type ->
                        FeedbackTypeChip(
                            type = type,
                            selected = selectedType == type,
                            onClick = { selectedType = type },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // The same xl spacer separates every form section, so the vertical rhythm stays
                // even.
                Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

                // Title
                Text(
                    stringResource(R.string.feedback_title_label),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primary,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
                )
                // Each edit is stored as typed, with no trimming or length limit here. The error
                // border shows only for an Error whose message is exactly "title_empty". An Error
                // with any other message marks neither field and shows no text on this screen.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(stringResource(R.string.feedback_title_placeholder), color = textMuted)
                    },
                    isError = uiState is FeedbackUiState.Error && (uiState as FeedbackUiState.Error).message == "title_empty",
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary.copy(alpha = 0.6f),
                        unfocusedBorderColor = cardBorder,
                        errorBorderColor = error,
                        focusedContainerColor = cardBackground,
                        unfocusedContainerColor = cardBackground,
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = primary
                    )
                )
                // This repeats the isError condition above, so the red border and the helper text
                // always appear and disappear together.
                if (uiState is FeedbackUiState.Error && (uiState as FeedbackUiState.Error).message == "title_empty") {
                    Text(
                        stringResource(R.string.feedback_title_required),
                        fontSize = ExchangeStyle.Type.caption,
                        color = error,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp)
                    )
                }

                // Spacer between the title section and the description section.
                Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

                // Description
                Text(
                    stringResource(R.string.feedback_description_label),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primary,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
                )
                // heightIn(min = 120.dp) gives the field a tall starting size, and maxLines = 8
                // caps how far it grows before its text scrolls inside the field.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    placeholder = {
                        Text(stringResource(R.string.feedback_description_placeholder), color = textMuted)
                    },
                    isError = uiState is FeedbackUiState.Error && (uiState as FeedbackUiState.Error).message == "description_empty",
                    maxLines = 8,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary.copy(alpha = 0.6f),
                        unfocusedBorderColor = cardBorder,
                        errorBorderColor = error,
                        focusedContainerColor = cardBackground,
                        unfocusedContainerColor = cardBackground,
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = primary
                    )
                )
                // Same pairing as the title field, but keyed on the "description_empty" message.
                if (uiState is FeedbackUiState.Error && (uiState as FeedbackUiState.Error).message == "description_empty") {
                    Text(
                        stringResource(R.string.feedback_description_required),
                        fontSize = ExchangeStyle.Type.caption,
                        color = error,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp)
                    )
                }

                // Spacer before the read-only device section.
                Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

                // Device info (read-only)
                Text(
                    stringResource(R.string.feedback_device_info_label),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primary,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
                )
                // The card only displays values. The same appVersion, walletAddress and
                // rpcEndpoint passed into this screen are handed to submit unformatted.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBackground),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    // The rows are stacked inside 14 dp of padding. Each row draws its own divider
                    // below it unless it is marked last.
                    Column(modifier = Modifier.padding(14.dp)) {
                        // Shows the remembered deviceInfo string built from Build fields.
                        DeviceInfoRow(stringResource(R.string.feedback_device), deviceInfo)
                        // The "v" prefix is added for display only; submit receives appVersion
                        // without it.
                        DeviceInfoRow(stringResource(R.string.feedback_app_version), "v$appVersion")
                        // A blank address, whether empty or only whitespace, shows as N/A. Any
                        // other address goes through shortenAddr.
                        DeviceInfoRow(
                            stringResource(R.string.feedback_wallet),
                            if (walletAddress.isBlank()) "N/A" else walletAddress.shortenAddr()
                        )
                        // last = true suppresses the divider after the final row, so the card does
                        // not end with a stray line.
                        DeviceInfoRow(stringResource(R.string.feedback_rpc), rpcEndpoint, last = true)
                    }
                }

                // Fixed 28 dp gap, larger than the xl section spacers, that sets the submit button
                // apart from the card.
                Spacer(Modifier.height(28.dp))

                // Submit button
                Button(
                    onClick = {
                        viewModel.submit(title, selectedType, description, walletAddress, appVersion, rpcEndpoint)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = uiState !is FeedbackUiState.Submitting,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primary,
                        disabledContainerColor = primary.copy(alpha = 0.4f)
                    )
                ) {
                    // While Submitting, the button is disabled and its label becomes a spinner, so
                    // this button cannot start a second submit until the state changes. The
                    // spinner uses the screen background colour so it stands out against the
                    // primary-coloured container.
                    if (uiState is FeedbackUiState.Submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = background,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The label text shows in every state except Submitting, including
                        // Idle-like and Error states.
                        Text(
                            stringResource(R.string.feedback_submit),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = ExchangeStyle.Type.titleSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable category tile: an icon above a one-line label. selected switches the border
 * width, border colour, fill, tint and font weight between the primary accent and the muted card
 * style.
 */
@Composable
private fun FeedbackTypeChip(
    type: FeedbackType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so adding a FeedbackType value fails to compile until it is
    // given an icon and a label here.
    val (icon, labelRes) = when (type) {
        FeedbackType.BUG -> Icons.Filled.BugReport to R.string.feedback_type_bug
        FeedbackType.FEATURE -> Icons.Filled.Lightbulb to R.string.feedback_type_feature
        FeedbackType.EXPERIENCE -> Icons.Filled.SentimentDissatisfied to R.string.feedback_type_experience
        FeedbackType.OTHER -> Icons.Filled.MoreHoriz to R.string.feedback_type_other
    }

    // The modifier order matters. clip comes first, so the background fill and the click ripple
    // follow the rounded corners. clickable comes before padding, so the whole tile, padding
    // included, responds to taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) primary else cardBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .background(
                if (selected) primary.copy(alpha = 0.1f) else cardBackground
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon colour follows selection: primary when selected, muted otherwise.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) primary else textMuted
        )
        // Small gap that separates the icon from the label.
        Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
        // With maxLines = 1 and the micro size, labels stay on one line inside the narrow weighted
        // tiles. Text too long for the width is cut off.
        Text(
            stringResource(labelRes),
            fontSize = ExchangeStyle.Type.micro,
            color = if (selected) primary else textSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/**
 * Shows a label on the left and its value on the right, pushed apart by SpaceBetween. A faded
 * divider follows unless last is true.
 */
@Composable
private fun DeviceInfoRow(label: String, value: String, last: Boolean = false) {
    // Vertical padding of 5 dp gives each row breathing room above and below the divider.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Label in secondary colour; the value beside it is brighter and medium weight, to stand
        // out.
        Text(label, fontSize = ExchangeStyle.Type.caption, color = textSecondary)
        Text(value, fontSize = ExchangeStyle.Type.caption, color = textPrimary, fontWeight = FontWeight.Medium)
    }
    // The divider is drawn outside the Row, so it spans the full width under both texts.
    if (!last) {
        HorizontalDivider(color = cardBorder.copy(alpha = 0.5f))
    }
}

/**
 * A string of 12 or more characters becomes its first 6 characters, then "...", then its last 4.
 * For example, "abcdefghijkl" (12 characters) becomes "abcdef...ijkl" (13 characters), and a
 * 42-character address shrinks to 13. A string shorter than 12 is returned unchanged.
 */
private fun String.shortenAddr(): String {
    return if (this.length >= 12) "${take(6)}...${takeLast(4)}" else this
}
