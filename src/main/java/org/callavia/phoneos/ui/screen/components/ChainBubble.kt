/*
 * Draws a chain's visual identity as round coloured bubbles and as a selectable pill chip.
 * ChainBubble and TokenBubble both hand off to the private LabelBubble. They differ only in the
 * label: the chain's short code, dropped when showLabel is false, or a token symbol. Either label
 * is cut to three characters. ChainChip holds no selection state of its own. It picks its colours
 * from the active flag and reports taps through onClick.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 链身份的圆形气泡——[ChainId.color] 作底色,[ChainId.short] 的前 3 个字符作短码。
 *
 * @param showLabel 是否绘制短码(false 时仅留色块)。
 */
@Composable
fun ChainBubble(
    chain: ChainId,
    size: Int = 28,
    showLabel: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Every current short code is at most three characters, so take(3) only cuts longer future
    // codes.
    LabelBubble(chain, chain.short.take(3).takeIf { showLabel }, size, modifier)
}

/**
 * Token circle in the chain's colour showing the first three letters of [symbol], scaled with the
 * bubble as in [ChainBubble].
 */
@Composable
fun TokenBubble(
    chain: ChainId,
    symbol: String,
    size: Int = 28,
) = LabelBubble(chain, symbol.take(3), size, Modifier)

/**
 * A circle in the chain's colour with an optional white label that scales with it: size 28 gives
 * 28 × 0.36 ≈ 10.1sp.
 */
@Composable
private fun LabelBubble(chain: ChainId, label: String?, size: Int, modifier: Modifier) {
    // The caller's modifier comes first, so anything it adds wraps the circle. Clipping before
    // background makes the fill itself round.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(chain.color),
        contentAlignment = Alignment.Center,
    ) {
        // A null label, which ChainBubble passes when showLabel is false, leaves a plain colour
        // disc.
        if (label != null) {
            // The font size follows the bubble size, so a size of 40 gives 14.4sp.
            Text(
                text = label,
                color = Color.White,
                fontSize = (size * 0.36f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 链选择药丸。选中态用主题橙色强调,未选态中性;色点在未选态取链自身色。
 *
 * @param chain 对应链。
 */
@Composable
fun ChainChip(
    chain: ChainId,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three colours switch together on active. When active, the border is transparent, so only
    // the orange fill marks the selection.
    val bg = if (active) CallaViaTheme.ex.orangeBg else CallaViaTheme.ex.chipBg
    val ink = if (active) CallaViaTheme.ex.orange else CallaViaTheme.ex.textSecondary
    val border = if (active) Color.Transparent else CallaViaTheme.ex.cardBorder
    // Clip comes before clickable, so the ripple stays inside the pill. Padding comes after
    // clickable, so the padded area can be tapped too. A 999dp corner radius is more than half the
    // pill's height, so both ends round fully.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (active) CallaViaTheme.ex.orange else chain.color),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = chain.display,
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
