/*
 * Renders a market list: a search bar with a watch button, a count summary, a row of type chips, a
 * column header and a lazily scrolled list of market rows, with a floating button over it.
 * MarketScreen keeps the search text and selected chip as remembered state and rebuilds the
 * visible rows on every recomposition by filtering ProbeDexMockData.markets. It then passes each
 * row to MarketListRow along with the palette it picked. Taps on rows, broker dots, the watch
 * button and the floating button only forward to the callbacks passed in. Dividers come from the
 * topBorder modifier and icon tints from chainColorById.
 */
package org.callavia.phoneos.dex.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.components.ChainChip
import org.callavia.phoneos.dex.components.Sparkline
import org.callavia.phoneos.dex.data.MarketRow
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * Every callback defaults to a no-op, so the screen can be shown without any wiring; dark chooses
 * between the dark and light token sets for every color below.
 */
@Composable
fun MarketScreen(
    onSummon: () -> Unit = {},
    onRowClick: (MarketRow) -> Unit = {},
    onAskHuman: (humanId: String, sym: String) -> Unit = { _, _ -> },
    onWatch: () -> Unit = {},
    dark: Boolean = true,
) {
    // The palette is chosen once per composition from dark. In dark mode the secondary ink and
    // divider are translucent white rather than tokens, so they take on the tint of whatever
    // background sits behind them.
    val bg = if (dark) ProbeDexTokens.bgDark else ProbeDexTokens.bgLight
    val card = if (dark) ProbeDexTokens.bgDarkElevated else ProbeDexTokens.bgLightElevated
    val ink = if (dark) Color.White else ProbeDexTokens.ink
    val inkSub = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub
    val divider = if (dark) Color.White.copy(alpha = 0.05f) else ProbeDexTokens.divider

    // Both values survive recomposition but are lost when the screen leaves the composition. tab
    // starts at the perp key, so the first view lists only rows whose type is perp.
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf("perp") }

    // Each pair is a market type key and a display label. Only the key is compared with
    // MarketRow.type; the label is only shown. List order is chip order.
    val tabs = listOf("perp" to "永续", "spot" to "现货", "hip4" to "预测", "hip3" to "HIP-3", "hip1" to "HIP-1")
    // A row passes only when its type equals the selected key and, unless the query is blank, its
    // sym contains the query ignoring case. For example, "eth" keeps "ETH-USD", while a query of
    // only spaces keeps every row of the tab. Nothing but sym is searched.
    val filtered = ProbeDexMockData.markets.filter {
        it.type == tab && (query.isBlank() || it.sym.contains(query, ignoreCase = true))
    }

    // The outer Box lets the floating button overlay the list at the bottom-end corner instead of
    // taking space in the Column.
    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The search box takes all width left after the 40dp watch button and the 10dp
                // gap.
                Box(
                    Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(12.dp))
                        .background(card).border(1.dp, divider, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🔍", color = inkSub, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        // decorationBox draws the placeholder only while query is empty, then
                        // draws the inner field, so the cursor appears over the placeholder text.
                        BasicTextField(
                            value = query, onValueChange = { query = it },
                            singleLine = true, modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = ink, fontSize = 13.sp),
                            cursorBrush = SolidColor(ProbeDexTokens.orange),
                            decorationBox = { inner ->
                                if (query.isEmpty()) Text("搜索 BTC / ETH / PROBE 或地址",
                                    color = inkSub, fontSize = 13.sp)
                                inner()
                            },
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                        .background(ProbeDexTokens.orange.copy(alpha = 0.14f))
                        .clickable(onClick = onWatch),
                    contentAlignment = Alignment.Center,
                ) { Text("🔔", fontSize = 16.sp) }
            }

            // Counts use the full market and vault lists, not filtered, so they stay fixed while
            // the search text or chip changes.
            Text(
                "${ProbeDexMockData.markets.size} 个币种 · ${ProbeDexMockData.vaults.size} 个数字人策略 · 1 个钱包",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = inkSub, fontSize = 11.sp,
            )
            Spacer(Modifier.height(10.dp))

            // Horizontal scroll lets the chips run past narrow screens. Clicking a chip sets tab,
            // which recomposes and re-runs the filter above.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((key, label) in tabs) {
                    val selected = tab == key
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp))
                            .background(if (selected) ProbeDexTokens.orange else card)
                            .clickable { tab = key }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) {
                        Text(label, color = if (selected) Color.White else inkSub,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // Column widths mirror the fixed widths in MarketListRow; the 38dp spacer stands for
            // that row's 28dp icon plus the 10dp gap after it.
            Row(
                Modifier.fillMaxWidth().topBorder(1.dp, divider).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(38.dp))
                Text("币对 / 链", color = inkSub, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                Text("价格 / 24h", color = inkSub, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.width(84.dp))
                Text("趋势", color = inkSub, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.width(44.dp))
                Text("推荐", color = inkSub, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.width(30.dp))
            }

            // weight(1f) gives the list the height left under the headers, so it scrolls inside
            // that space. items has no key, so rows are tracked by position.
            LazyColumn(Modifier.weight(1f)) {
                items(filtered) { row ->
                    MarketListRow(row, divider, ink, inkSub, onClick = { onRowClick(row) }, onAskHuman = onAskHuman)
                }
            }
        }

        // The bottom padding lifts the button 96dp above the screen's lower edge.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 96.dp),
        ) {
            FloatingActionButton(
                onClick = onSummon,
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                containerColor = ProbeDexTokens.orange,
                contentColor = Color.White,
            ) { }
        }
    }
}

/**
 * Builds one market line: a chain-tinted icon, the symbol with chain chip and volume/funding,
 * price and 24h change, a sparkline, and an optional broker dot.
 */
@Composable
private fun MarketListRow(
    row: MarketRow, divider: Color, ink: Color, inkSub: Color,
    onClick: () -> Unit,
    onAskHuman: (humanId: String, sym: String) -> Unit = { _, _ -> },
) {
    // Zero change counts as up, so 0.0 shows as +0.00% in the profit color; the same flag sets the
    // sparkline direction.
    val up = row.ch24 >= 0
    // broker is null when recommendedHumanId is null or humanById finds nothing. The recommend
    // column then stays empty but keeps its 30dp width, so the rows stay aligned.
    val broker = row.recommendedHumanId?.let { ProbeDexMockData.humanById(it) }
    val chainColor = chainColorById(row.chainId)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .topBorder(1.dp, divider).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon text is sym up to its first '/' or '-', cut to three characters, e.g.
        // "BTC/USDT" gives "BTC" and "PROBE-USD" gives "PRO".
        Box(
            Modifier.size(28.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(chainColor, ProbeDexTokens.bgDarkSoft))),
            contentAlignment = Alignment.Center,
        ) { Text(row.sym.split('/', '-')[0].take(3), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(row.sym, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                ChainChip(row.chainId, true)
            }
            // The funding part appears only when funding is non-zero. A plus sign is added for
            // positive values because format prints only the minus, e.g. 0.0001 renders as
            // +0.0001% after the volume.
            Text(
                "量 ${row.vol24}" + (if (row.funding != 0.0)
                    " · 资费 ${if (row.funding > 0) "+" else ""}${"%.4f".format(row.funding)}%" else ""),
                color = inkSub, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            )
        }
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.width(84.dp)) {
            // Prices below 1 keep four decimals so small values stay readable; others get two
            // decimals with grouping, e.g. 0.03215 → 0.0322 and 64250.5 → 64,250.50. format uses
            // the device's default locale, so separators can vary.
            val priceText = if (row.last < 1.0)
                "%.4f".format(row.last)
            else
                "%,.2f".format(row.last)
            Text(priceText, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace)
            Text("${if (up) "+" else ""}${"%.2f".format(row.ch24)}%",
                color = if (up) ProbeDexTokens.profit else ProbeDexTokens.loss,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace)
        }
        Box(Modifier.width(44.dp)) {
            // Only the direction flag is passed, so the sparkline's shape does not depend on this
            // row's prices.
            Sparkline(width = 36.dp, height = 20.dp, up = up)
        }
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
            if (broker != null) {
                // The dot has its own clickable, so tapping it calls onAskHuman with the broker id
                // and this row's sym instead of the row's onClick.
                Box(
                    Modifier.size(22.dp).clip(CircleShape)
                        .background(broker.color)
                        .clickable { onAskHuman(broker.id, row.sym) },
                    contentAlignment = Alignment.Center,
                ) { Text("🎙", fontSize = 10.sp) }
            }
        }
    }
}

/**
 * Two specific chain ids map to their own token colors; every other id, unknown ones included,
 * falls back to the eth color.
 */
fun chainColorById(chainId: Int): Color = when (chainId) {
    142857 -> ProbeDexTokens.Chain.callaVia
    8004 -> ProbeDexTokens.Chain.rydberg
    else -> ProbeDexTokens.Chain.eth
}

/** Draws a line of the given width and color along the top edge. */
fun Modifier.topBorder(width: Dp, color: Color): Modifier =
    this.drawBehind {
        // The stroke is centered on y = 0, so half its thickness lies above the element's top
        // edge. drawBehind paints it before the content, so the content draws over it.
        val strokePx = width.toPx()
        drawLine(
            color = color,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = strokePx,
        )
    }
