/*
 * Renders a cross-chain bridge transfer as a status card: a header with the source and destination
 * chains and the amount, a five-step progress track, and a footer with the status label, provider,
 * optional ETA and a shortened transaction hash. The dark flag picks every colour from one of two
 * palettes. The position of payload.status in a fixed ordered list decides which dots and
 * connectors are filled.
 */
package org.callavia.phoneos.dex.msg_renderer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.callavia.phoneos.dex.components.ChainChip
import org.callavia.phoneos.dex.theme.ProbeDexTokens

@Composable
fun BridgeStatusCardRenderer(payload: DexMessagePayload.BridgeStatus, dark: Boolean = true) {
    val bg = if (dark) ProbeDexTokens.bgDarkSoft else ProbeDexTokens.bgLight
    val border = if (dark) Color.White.copy(0.08f) else ProbeDexTokens.divider
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(0.55f) else ProbeDexTokens.inkSub
    // The order of this list is the order of the progress track, so reordering it changes which
    // steps count as reached.
    val states = listOf("sent", "source_confirming", "relaying", "delivered", "refunded")
    val labels = mapOf(
        "sent" to "已发起", "source_confirming" to "源链确认中",
        "relaying" to "中继中", "delivered" to "到账", "refunded" to "退款",
    )
    // indexOf gives -1 for a status not in the list, and the clamp turns that into 0, so an
    // unknown status still shows the first dot as reached. For example, "relaying" gives 2: dots 0
    // to 2 are filled and the connectors after dots 0 and 1 are orange.
    val idx = states.indexOf(payload.status).coerceAtLeast(0)
    // The clip comes before the background so the fill takes the same 12dp rounded corners as the
    // border. widthIn caps the card at 320dp even though it fills the width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChainChip(payload.srcChain)
            Text("→", fontSize = 12.sp, color = ProbeDexTokens.orange, fontWeight = FontWeight.Bold)
            ChainChip(payload.dstChain)
            // The weighted spacer takes up the remaining width, which pushes the amount to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(payload.amount, fontSize = 11.sp, color = ink, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // progress dots
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            states.forEachIndexed { i, _ ->
                val filled = i <= idx
                // Only the step in progress gets the translucent ring. The terminal statuses
                // "delivered" and "refunded" leave their dot plain.
                val active = i == idx && payload.status != "delivered" && payload.status != "refunded"
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (filled) ProbeDexTokens.orange else if (dark) Color.White.copy(0.12f) else ProbeDexTokens.divider)
                        .border(if (active) 3.dp else 0.dp, ProbeDexTokens.orange.copy(0.25f), CircleShape)
                )
                // A connector is drawn only between two dots, so five dots get four connectors.
                // Each connector has weight 1, so they share the row's width evenly.
                if (i < states.lastIndex) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(if (i < idx) ProbeDexTokens.orange else if (dark) Color.White.copy(0.12f) else ProbeDexTokens.divider)
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A status with no label falls back to the raw status text.
            Text(labels[payload.status] ?: payload.status, fontSize = 10.sp, color = inkSub, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.weight(1f))
            // The ETA part appears only when etaSeconds is positive.
            Text(
                "${payload.provider} ${if (payload.etaSeconds > 0) "· ${payload.etaSeconds}s" else ""} · ${shortHex(payload.txHash)}",
                fontSize = 10.sp, color = inkSub, fontFamily = FontFamily.Monospace,
            )
        }
    }
}
