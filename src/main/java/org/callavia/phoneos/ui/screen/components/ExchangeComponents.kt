package org.callavia.phoneos.ui.screen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Outlined list card — list-of-N rows grouped in a single rounded card. Has
 * a card background and a hairline border of [ExchangeStyle.cardBorderWidth].
 */
@Composable
fun OutlinedListCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners. The border gets the
    // same shape so its stroke traces the clipped edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .background(CallaViaTheme.ex.card)
            .border(
                border = BorderStroke(ExchangeStyle.cardBorderWidth, CallaViaTheme.ex.cardBorder),
                shape = RoundedCornerShape(ExchangeStyle.cardRadius),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // No inner padding is applied here; callers supply their own spacing inside the card.
        content()
    }
}

/**
 * Accent info card — single info card with a coloured 1 dp accent border
 * ([accentColor]) and a tinted background inside ([containerColor]).
 */
@Composable
fun AccentInfoCard(
    accentColor: Color,
    containerColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The accent border is a fixed 1 dp, not ExchangeStyle.cardBorderWidth.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ExchangeStyle.cardRadius))
            .background(containerColor)
            .border(
                border = BorderStroke(1.dp, accentColor),
                shape = RoundedCornerShape(ExchangeStyle.cardRadius),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Pill-shape primary CTA — orange by default. Disabled state is a 40% opacity
 * of the container colour; loading state replaces text with a small white
 * spinner.
 *
 * [containerColor] overrides the default orange.
 */
@Composable
fun PillCtaButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    containerColor: Color? = null,
) {
    // The disabled colour is derived from the resolved container, so an override fades too. A red
    // container shows as red at 40% alpha when disabled.
    val resolvedContainer = containerColor ?: CallaViaTheme.ex.orange
    // Zero content padding lets the label use the full pill width. This matters when two pills
    // share a row at weight 1f each.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(ExchangeStyle.pillHeight),
        enabled = enabled,
        shape = RoundedCornerShape(ExchangeStyle.pillRadius),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = resolvedContainer,
            disabledContainerColor = resolvedContainer.copy(alpha = 0.4f),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Loading only swaps the label for a spinner. It does not disable the button, so onClick
        // still fires while the spinner shows unless the caller also passes enabled = false.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = text,
                color = Color.White,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Exchange-styled AlertDialog with rounded corners and an explicit-CTA
 * button row. [onConfirm] runs on confirm; [onDismissText] runs on the explicit
 * cancel pill, falling back to [onDismiss] when null. Back press /
 * outside tap go to [onDismiss]. Pass [dismissText]=null to render
 * only the confirm pill.
 */
@Composable
fun ExchangeAlertDialog(
    onDismiss: () -> Unit,
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismissText: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false,
    confirmDanger: Boolean = false,
    properties: DialogProperties = DialogProperties(),
) {
    // Back press and outside tap go straight to onDismiss, never to onDismissText.
    // DialogProperties is passed through unchanged, so callers can turn either off.
    Dialog(
        onDismissRequest = onDismiss,
        properties = properties,
    ) {
        ExchangeDialogShell {
            ExchangeDialogTitleBar(title = title)
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            Text(
                text = text,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.body,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
            // Remembered per onDismissText/onDismiss pair so the cancel pill keeps the same
            // lambda across recompositions and picks up a new callback when either changes. A null
            // onDismissText falls back to onDismiss, so the cancel pill always has an action.
            val onDismissAction = remember(onDismissText, onDismiss) {
                { if (onDismissText != null) onDismissText() else onDismiss() }
            }
            ExchangeDialogButtonRow(
                confirmText = confirmText,
                onConfirm = onConfirm,
                dismissText = dismissText,
                onDismiss = onDismissAction,
                confirmEnabled = confirmEnabled,
                confirmLoading = confirmLoading,
                confirmDanger = confirmDanger,
            )
        }
    }
}

/**
 * Exchange-styled Dialog whose body is caller-supplied. Use when an
 * AlertDialog (text + 2 buttons) doesn't fit. Pass [title] and an optional
 * [subtitle]; pass any [content] and [buttons] composable.
 */
@Composable
fun ExchangeCustomDialog(
    onDismiss: () -> Unit,
    title: String,
    subtitle: String? = null,
    properties: DialogProperties = DialogProperties(),
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
    buttons: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = properties,
    ) {
        ExchangeDialogShell {
            ExchangeDialogTitleBar(title = title, subtitle = subtitle)
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            // content and buttons run in the shell's ColumnScope, so callers can use column
            // modifiers such as weight on their children.
            content()
            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            buttons()
        }
    }
}

@Composable
private fun ExchangeDialogShell(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // The shell takes 92% of the width the dialog window offers, for example 368 dp out of 400 dp.
    // Height wraps the content.
    androidx.compose.material3.Surface(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .wrapContentHeight(),
        shape = RoundedCornerShape(22.dp),
        color = CallaViaTheme.ex.card,
        shadowElevation = 16.dp,
        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder),
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(
                horizontal = ExchangeStyle.Spacing.xl,
                vertical = ExchangeStyle.Spacing.xl,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * Title block used inside ExchangeDialogShell — orange accent bar, title and
 * optional subtitle below the title.
 */
@Composable
private fun ExchangeDialogTitleBar(
    title: String,
    subtitle: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 3dp wide, 18dp tall orange accent bar to the left of the title.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(CallaViaTheme.ex.orange),
        )
        Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.Bold,
            )
            // A null subtitle drops the second line entirely, leaving the accent bar centred
            // against the title alone.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                )
            }
        }
    }
}

/**
 * Confirm + optional dismiss button row. On confirm-only it renders a
 * single full-width PillCtaButton; on confirm+dismiss it splits into an
 * outlined cancel pill and the confirm pill of equal width. [confirmDanger]
 * makes the confirm pill red.
 */
@Composable
private fun ExchangeDialogButtonRow(
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String?,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean,
    confirmLoading: Boolean,
    confirmDanger: Boolean = false,
) {
    // confirmDanger only changes the colour. Enabled and loading behave the same, and a disabled
    // danger pill shows red at 40% alpha.
    val confirmColor = if (confirmDanger) CallaViaTheme.ex.red else CallaViaTheme.ex.orange
    // A null dismissText renders the confirm pill alone. In that case onDismiss is never invoked
    // from this row.
    if (dismissText == null) {
        PillCtaButton(
            text = confirmText,
            onClick = onConfirm,
            enabled = confirmEnabled,
            loading = confirmLoading,
            containerColor = confirmColor,
        )
    } else {
        // Both buttons use weight 1f, so they split what remains after the sm gap equally. For
        // example, 300 dp of width with an 8 dp gap gives two 146 dp pills.
        Row(
            horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            ExchangeSecondaryButton(
                text = dismissText,
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            PillCtaButton(
                text = confirmText,
                onClick = onConfirm,
                enabled = confirmEnabled,
                loading = confirmLoading,
                containerColor = confirmColor,
                modifier = Modifier.weight(1f),
            )
        }
    }
}


/**
 * Secondary pill — the outlined orange cancel pill of the dialog button row, at
 * [ExchangeStyle.pillHeight].
 */
@Composable
fun ExchangeSecondaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(ExchangeStyle.pillHeight),
        enabled = enabled,
        shape = RoundedCornerShape(ExchangeStyle.pillRadius),
        border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
    ) {
        Text(
            text = text,
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Outlined text field with the card radius, an orange focus border and cursor, a red border when
 * [isError], and a one-line [placeholder].
 */
@Composable
fun ExchangeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body) },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(ExchangeStyle.cardRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = CallaViaTheme.ex.orange,
            unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
            errorBorderColor = CallaViaTheme.ex.red,
            cursorColor = CallaViaTheme.ex.orange,
            focusedTextColor = CallaViaTheme.ex.textPrimary,
            unfocusedTextColor = CallaViaTheme.ex.textPrimary,
        ),
    )
}

/**
 * Clickable list row: [leading] in a 32 dp chip-coloured circle, [title] over [subtitle], and
 * [trailing] at the end.
 */
@Composable
fun ExchangeListRow(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String,
    trailing: @Composable () -> Unit = {},
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(CallaViaTheme.ex.chipBg),
            contentAlignment = Alignment.Center,
        ) { leading() }
        Spacer(Modifier.width(ExchangeStyle.Spacing.md))
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body)
            Text(text = subtitle, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
        }
        trailing()
    }
}


/**
 * Exchange snackbar host.
 */
@Composable
fun ExchangeSnackbarHost(
    hostState: androidx.compose.material3.SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // Each message is drawn with the stock Material Snackbar. No exchange colours are applied
    // here.
    androidx.compose.material3.SnackbarHost(
        hostState = hostState,
        modifier = modifier,
        snackbar = { data -> Snackbar(snackbarData = data) },
    )
}
