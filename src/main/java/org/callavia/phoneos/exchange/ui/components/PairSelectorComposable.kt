/*
 * Builds two Compose pieces for an exchange screen. The first is a bottom sheet that filters a
 * list of symbol configs by a typed query and reports the tapped one. The second is a ticker bar
 * showing a pair's last price, signed percentage change and 24h high, low and volume. The sheet
 * keeps its query in local remembered state and recomputes the filtered list only when the symbols
 * or the query change. Selection and dismissal go back to the caller through callbacks. The ticker
 * bar holds no state and draws its stat rows through TickerStatRow and formatVolume.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.StockNames
import org.callavia.phoneos.exchange.model.SymbolConfig
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * 交易对选择器底部弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairSelectorBottomSheet(
    symbols: List<SymbolConfig>,
    currentSymbol: String,
    onSelect: (SymbolConfig) -> Unit,
    onDismiss: () -> Unit
) {
    // Held with remember, not rememberSaveable, so the query survives recomposition but is lost
    // when the sheet leaves composition or the configuration changes.
    var search by remember { mutableStateOf("") }

    // Keyed on both symbols and search, so filtering reruns only when either changes. An empty
    // query returns the caller's list unchanged rather than a filtered copy.
    val filteredSymbols = remember(symbols, search) {
        if (search.isEmpty()) symbols
        else symbols.filter {
            // A config matches if its symbol, its base or its StockNames display name contains the
            // query, ignoring case. For example, "tsla" matches a symbol containing "TSLA". A null
            // name yields null, and the == true check turns that into no match.
            it.symbol.contains(search, ignoreCase = true) ||
            it.base.contains(search, ignoreCase = true) ||
            (StockNames.getName(it.base)?.contains(search, ignoreCase = true) == true)
        }
    }

    // The height is capped at three quarters of the available height. Swiping the sheet away or
    // tapping the scrim also calls onDismiss, just like the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxHeight(0.75f),
        containerColor = CallaViaTheme.ex.card
    ) {
        Column(
            modifier = Modifier.padding(ExchangeStyle.Spacing.lg)
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "选择交易对 / Select Pair",
                    fontSize = ExchangeStyle.Type.titleLarge,
                    color = CallaViaTheme.ex.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                // The close button reuses onDismiss. Row taps call only onSelect, so the sheet
                // stays open unless the caller also hides it.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, "Close", tint = CallaViaTheme.ex.textSecondary)
                }
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // 搜索
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = { Text("例如: TSLA / Tesla") },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = CallaViaTheme.ex.textTertiary) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CallaViaTheme.ex.textPrimary,
                    unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                    focusedContainerColor = CallaViaTheme.ex.card,
                    unfocusedContainerColor = CallaViaTheme.ex.card,
                    cursorColor = CallaViaTheme.ex.orange,
                    focusedBorderColor = CallaViaTheme.ex.orange,
                    unfocusedBorderColor = CallaViaTheme.ex.cardBorder
                )
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // 列表头部
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(R.string.pair_selector_composable_pair),
                    modifier = Modifier.weight(1f),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.caption
                )
                Text(
                    text = stringResource(R.string.pair_selector_composable_price),
                    modifier = Modifier.weight(1f),
                    color = CallaViaTheme.ex.textTertiary,
                    fontSize = ExchangeStyle.Type.caption,
                    textAlign = TextAlign.End
                )
            }
            // The divider separates the column header from the scrolling rows, and only the
            // LazyColumn below scrolls.
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder, thickness = 0.5.dp)

            // 列表
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // Symbols are used as stable item keys, so each symbol must be unique in the list.
                // A repeated key makes the lazy list throw.
                items(filteredSymbols, key = { it.symbol }) { config ->
                    val isCurrent = config.symbol == currentSymbol
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(config) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The current pair is marked only by the orange color of its symbol
                            // text. Every other row uses the primary text color.
                            Text(
                                config.symbol,
                                color = if (isCurrent) CallaViaTheme.ex.orange else CallaViaTheme.ex.textPrimary,
                                fontSize = ExchangeStyle.Type.caption,
                                fontWeight = FontWeight.Medium
                            )
                            // The name is looked up per row on each composition. When it is null,
                            // the second line is left out, so rows without a name are shorter.
                            val name = StockNames.getName(config.base)
                            if (name != null) {
                                Text(name, color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.captionSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 行情摘要栏
 */
@Composable
fun MarketTickerBar(
    symbol: String,
    lastPrice: Double,
    priceChange: Double,
    high24h: Double,
    low24h: Double,
    volume24h: Double,
    priceDecimals: Int = 2,
    onSymbolClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The theme palette is read once here and reused for every color in the bar.
    val bnSci = CallaViaTheme.ex
    // A change of exactly zero counts as up, so it is drawn green and shown with a leading "+".
    val changeColor = if (priceChange >= 0) bnSci.green else bnSci.red
    val isUp = priceChange >= 0

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bnSci.card)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 交易对 + 价格
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.clickable { onSymbolClick() }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(symbol, color = bnSci.textPrimary, fontSize = ExchangeStyle.Type.titleLarge, fontWeight = FontWeight.Bold)
                Text(" ▼", color = bnSci.textTertiary, fontSize = ExchangeStyle.Type.caption)
            }
            // 副标题: 公司全称
            val base = StockNames.getBaseFromPair(symbol)
            // The company name comes from the base that StockNames extracts from the pair string.
            // When no name is known, the subtitle line is simply omitted.
            val fullName = StockNames.getCompanyName(base)
            if (fullName != null) {
                Text(fullName, color = bnSci.orange, fontSize = ExchangeStyle.Type.captionSmall)
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Row(verticalAlignment = Alignment.Bottom) {
                // priceDecimals is spliced into the format pattern. For example, with 2 and
                // 123.456 this shows "123.46". String.format uses the default locale, so the
                // decimal separator can differ by region.
                Text("%.${priceDecimals}f".format(lastPrice), color = changeColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                Box(
                    modifier = Modifier
                        .background(changeColor.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // priceChange is a fraction, not a percent: 0.0345 shows "+3.45%". Negative
                    // values get their minus sign from the format itself, and "%%" prints a
                    // literal percent sign.
                    Text(
                        "${if (isUp) "+" else ""}%.2f%%".format(priceChange * 100),
                        color = changeColor,
                        fontSize = ExchangeStyle.Type.caption,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // 24h 统计
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // High and low share the price's decimal count. Volume instead goes through
            // formatVolume, which always uses two decimals with a unit suffix.
            TickerStatRow("24h高/H", "%.${priceDecimals}f".format(high24h))
            TickerStatRow("24h低/L", "%.${priceDecimals}f".format(low24h))
            TickerStatRow("24h量/Vol", formatVolume(volume24h))
        }
    }
}

/**
 * Renders one label and value pair in micro type. The label is tertiary-colored and the value
 * secondary, so the figure stands out slightly from its caption.
 */
@Composable
private fun TickerStatRow(label: String, value: String) {
    val sci = CallaViaTheme.ex
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = sci.textTertiary, fontSize = ExchangeStyle.Type.micro)
        Text(value, color = sci.textSecondary, fontSize = ExchangeStyle.Type.micro)
    }
}

/**
 * Thresholds are checked from largest to smallest. For example, 2_500_000 becomes "2.50M", 2_500
 * becomes "2.50K" and 250 becomes "250.00". Negative values fall through to the plain branch.
 */
private fun formatVolume(v: Double): String = when {
    v >= 1_000_000 -> "%.2fM".format(v / 1_000_000)
    v >= 1_000 -> "%.2fK".format(v / 1_000)
    else -> "%.2f".format(v)
}
