/*
 * Draws a circular start/stop control for a node with a status label under it. It has three visual
 * states chosen from isRunning and isConnecting, and connecting takes priority over running, which
 * takes priority over idle. One infinite transition drives a pulsing ring, shown only while
 * running and not connecting, and a spinning arc, shown only while connecting. Animated colors
 * fade the fill, border, icon and label between state colors over 500 ms. Taps go to onClick,
 * except while connecting, when the circle ignores them.
 */
package org.callavia.phoneos.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Ease-in-out curve shared by the pulse scale and pulse alpha, so the two stay in step through
 * each cycle.
 */
private val EaseInOutCubic = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)

@Composable
fun NodeToggleButton(
    isRunning: Boolean,
    isConnecting: Boolean = false,
    onClick: () -> Unit,
    buttonSize: Dp = 120.dp,
    modifier: Modifier = Modifier
) {
    // In this function it is only handed to clickable, together with a null indication, so a tap
    // shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // All three loops below keep running whenever this composable is composed, whatever the state;
    // only the drawing that reads them is conditional.
    val infiniteTransition = rememberInfiniteTransition(label = "node_pulse")

    // Reverse mode grows from 1 to 1.15 over 1500 ms and shrinks back over 1500 ms, a 3 s cycle.
    // With the default 120 dp button, the 144 dp ring canvas reaches about 165.6 dp. Scale only
    // changes drawing, so layout still sees 144 dp.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // Alpha runs against the scale. It is 0.4 at normal size and 0 at the largest size, so the
    // ring seems to fade out as it grows.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )

    // Restart jumps from 360 back to 0, which is the same angle, so the arc turns without a
    // visible jump, one turn every 2 s.
    val rotationAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    val buttonColor by animateColorAsState(
        targetValue = when {
            // The when order matters here: connecting wins even if isRunning is also true.
            isConnecting -> CallaViaTheme.ex.yellow
            isRunning -> CallaViaTheme.ex.orange
            else -> CallaViaTheme.ex.textTertiary
        },
        animationSpec = tween(500),
        label = "button_color"
    )

    val borderColor by animateColorAsState(
        targetValue = when {
            // The border follows the same priority as the fill: half-opaque yellow while
            // connecting, faint orange while running, and the plain card border when idle.
            isConnecting -> CallaViaTheme.ex.yellow.copy(alpha = 0.5f)
            isRunning -> CallaViaTheme.ex.orange.copy(alpha = 0.3f)
            else -> CallaViaTheme.ex.cardBorder
        },
        animationSpec = tween(500),
        label = "border_color"
    )

    val pressScale by animateFloatAsState(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "press_scale"
    )

    // Theme colors are read here because the draw lambdas below are not composable
    val exOrange = CallaViaTheme.ex.orange
    val exYellow = CallaViaTheme.ex.yellow
    val exGreen = CallaViaTheme.ex.green

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The outer box is 32 dp larger than the button, so it leaves 16 dp on each side for the
        // rings. The pulse canvas adds 24 dp and the arc canvas adds 16 dp.
        Box(
            modifier = Modifier.size(buttonSize + 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The pulse ring only shows in the pure running state. While connecting, the spinning
            // arc replaces it.
            if (isRunning && !isConnecting) {
                Canvas(
                    modifier = Modifier
                        .size(buttonSize + 24.dp)
                        .scale(pulseScale)
                ) {
                    // A radius of half the smaller side puts the 2 dp stroke on the canvas edge,
                    // so half of the stroke falls outside the canvas.
                    drawCircle(
                        color = exOrange.copy(alpha = pulseAlpha),
                        radius = size.minDimension / 2,
                        style = Stroke(width = 2.dp.toPx())
                    )
                }
            }

            if (isConnecting) {
                Canvas(
                    modifier = Modifier.size(buttonSize + 16.dp)
                ) {
                    val strokeWidth = 3.dp.toPx()
                    // The radius is inset by the full stroke width, and the arc starts at an
                    // offset of one stroke width. For a 120 dp button, the canvas is 136 dp, the
                    // radius is 65 dp and the arc box spans 3 to 133 dp, so the 3 dp stroke stays
                    // inside the canvas.
                    val radius = size.minDimension / 2 - strokeWidth
                    // A quarter-circle sweep whose start angle follows rotationAngle, so the arc
                    // seems to chase around the button.
                    drawArc(
                        color = exYellow,
                        startAngle = rotationAngle,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = Offset(strokeWidth, strokeWidth),
                        size = Size(radius * 2, radius * 2),
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
            }

            // The main circle. Its gradient fades from a 0.15 tint at the centre to transparent at
            // the edge, and the animated border is drawn on top.
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .scale(pressScale)
                    .clip(CircleShape)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                buttonColor.copy(alpha = 0.15f),
                                buttonColor.copy(alpha = 0.05f),
                                Color.Transparent
                            )
                        )
                    )
                    .border(
                        width = 2.dp,
                        color = borderColor,
                        shape = CircleShape
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = !isConnecting,
                        onClick = { onClick() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The inner disc is 24 dp smaller, which leaves a 12 dp band on each side. Its own
                // gradient adds to the outer one, so the centre is tinted more strongly.
                Box(
                    modifier = Modifier
                        .size(buttonSize - 24.dp)
                        .clip(CircleShape)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    buttonColor.copy(alpha = 0.2f),
                                    buttonColor.copy(alpha = 0.05f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (isRunning || isConnecting) {
                            Icons.Filled.Stop
                        } else {
                            Icons.Filled.PlayArrow
                        },
                        contentDescription = stringResource(
                            if (isRunning || isConnecting) R.string.stop_node else R.string.start_node
                        ),
                        modifier = Modifier.size(36.dp),
                        tint = buttonColor
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.md))

        // The label uses the same connecting, running, idle priority as the colors, so text and
        // tint always agree.
        Text(
            text = when {
                isConnecting -> stringResource(R.string.connecting_dots)
                isRunning -> stringResource(R.string.node_active)
                else -> stringResource(R.string.start_node)
            },
            color = buttonColor,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )

        // The same condition as the pulse ring, so the status row only appears when the node is
        // running and not connecting.
        if (isRunning && !isConnecting) {
            Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A filled 8 dp dot. The radius is half the canvas, so it fills the square edge to
                // edge.
                Canvas(modifier = Modifier.size(8.dp)) {
                    drawCircle(color = exGreen, radius = size.minDimension / 2)
                }
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.connected_to, "Rydberg Testnet"),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
