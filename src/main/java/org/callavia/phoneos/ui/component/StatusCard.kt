package org.callavia.phoneos.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * A dashboard status card with a leading icon, title, value, and optional
 * trailing content. Follows Material 3 card patterns with CallaVia
 * theme colours.
 *
 * @param title Card title text.
 * @param value Primary metric displayed prominently.
 * @param subtitle Optional secondary text below the value.
 * @param icon Optional leading icon.
 * @param iconTint Colour applied to the leading icon.
 * @param accentColor Colour for the background behind the leading icon.
 * @param modifier Modifier applied to the card.
 * @param trailing Optional trailing composable (e.g., a chip or badge).
 */
@Composable
fun StatusCard(
    title: String,
    value: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = Color.Unspecified,
    accentColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null
) {
    // Color.Unspecified means "use the theme orange". Passing Color.Unspecified explicitly gives
    // the same result as omitting the argument.
    val resolvedIconTint = if (iconTint == Color.Unspecified) CallaViaTheme.ex.orange else iconTint
    // The accent falls back to the theme orange independently of the tint. A custom tint with no
    // accent still gets an orange background tile.
    val resolvedAccent = if (accentColor == Color.Unspecified) CallaViaTheme.ex.orange else accentColor

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = CallaViaTheme.ex.card
        ),
        border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder)
    ) {
        // The text column takes all remaining width through its weight. Trailing content is
        // therefore pushed to the end edge and keeps its own measured size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ExchangeStyle.Spacing.lg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leading icon
            if (icon != null) {
                // The tile is 48dp with the accent at 10% alpha. The 24dp icon inside keeps its
                // full-strength tint, leaving 12dp of tile on each side.
                Surface(
                    modifier = Modifier.size(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = resolvedAccent.copy(alpha = 0.1f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // A null contentDescription makes the icon decorative, so accessibility
                        // services skip it. The title and value text carry the meaning.
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = resolvedIconTint
                        )
                    }
                }
                // This spacer sits inside the icon branch, so the text column starts flush at the
                // card padding when there is no icon.
                Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.lg))
            }

            // Title + value column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
                Text(
                    text = value,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.titleLarge,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Only null hides the subtitle. An empty string still adds the 2dp spacer and an
                // empty line.
                if (subtitle != null) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = subtitle,
                        color = CallaViaTheme.ex.textTertiary,
                        fontSize = ExchangeStyle.Type.captionSmall,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Trailing content
            trailing?.invoke()
        }
    }
}

/**
 * A dashboard status card that shows a progress indicator alongside
 * a metric value.
 *
 * @param title Card title text.
 * @param value Primary metric value.
 * @param progress Progress fraction, clamped to 0f..1f.
 * @param progressLabel Text displayed next to the title.
 * @param accentColor Colour applied to the progress label and indicator.
 * @param modifier Modifier applied to the card.
 */
@Composable
fun StatusCardWithProgress(
    title: String,
    value: String,
    progress: Float,
    progressLabel: String,
    accentColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier
) {
    // An unspecified accent falls back to the theme orange. The label and the progress bar share
    // this one colour.
    val resolvedAccent = if (accentColor == Color.Unspecified) CallaViaTheme.ex.orange else accentColor

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = CallaViaTheme.ex.card
        ),
        border = BorderStroke(1.dp, CallaViaTheme.ex.cardBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ExchangeStyle.Spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title row with progress label
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    style = MaterialTheme.typography.bodySmall
                )
                // With SpaceBetween, the title sits at the start of the row and the progress label
                // at the end.
                Text(
                    text = progressLabel,
                    color = resolvedAccent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.sm))

            // Main value
            Text(
                text = value,
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.titleLarge,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

            // Progress bar
            val progressProvider = remember(progress) { { progress.coerceIn(0f, 1f) } }
            // The provider lambda is remembered per progress value, so it is rebuilt only when
            // progress changes. The bar reads the clamped value: 1.4f draws as 1f (full) and -0.2f
            // draws as 0f (empty).
            LinearProgressIndicator(
                progress = progressProvider,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = resolvedAccent,
                trackColor = CallaViaTheme.ex.card,
                strokeCap = StrokeCap.Round
            )
        }
    }
}

/**
 * A simple label-value pair row used inside dashboard cards.
 *
 * @param label Descriptive label text.
 * @param value Value text.
 * @param valueColor Optional colour for the value text.
 * @param modifier Modifier applied to the row.
 */
@Composable
fun InfoRow(
    label: String,
    value: String,
    valueColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier
) {
    // Unlike the cards, an unspecified colour falls back to the primary text colour, not the
    // orange accent.
    val resolvedValueColor = if (valueColor == Color.Unspecified) CallaViaTheme.ex.textPrimary else valueColor

    // The label is placed at the start and the value at the end. The 8dp vertical padding spaces
    // consecutive rows inside a card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = CallaViaTheme.ex.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            color = resolvedValueColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
