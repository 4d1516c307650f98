/*
 * Renders a vault list screen in Jetpack Compose: a row of summary cards, a scrollable row of
 * filter chips, then a lazily built list of vault cards. VaultScreen keeps the selected chip id in
 * remembered state, and changing it recomposes the screen and reselects the vault list from
 * ProbeDexMockData. Each card looks up its human by humanId and sends taps back out through
 * onFollow, with the vault id, and onOpenHuman, with the human id. The dark flag sets the
 * background, text and divider colors once at the top, and these are passed down as plain
 * parameters to SummaryCard, VaultCardLarge and StatCell.
 */
package org.callavia.phoneos.dex.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.callavia.phoneos.dex.components.Sparkline
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.data.VaultMeta
import org.callavia.phoneos.dex.theme.ProbeDexTokens

@Composable
fun VaultScreen(
    onFollow: (String) -> Unit = {},
    onOpenHuman: (String) -> Unit = {},
    dark: Boolean = true,
) {
    // Holds the id of the selected chip and starts at "all". Because it uses remember rather than
    // rememberSaveable, it survives recomposition but resets when the activity is recreated.
    var tab by remember { mutableStateOf("all") }
    // Each pair is an id and its label. The ids are matched in the when below, and "rec" has no
    // branch of its own, so it lists the same vaults as "all".
    val TABS = listOf("all" to "全部", "mine" to "我跟单的", "high" to "高 APY", "rec" to "数字人推荐")
    val bgC = if (dark) ProbeDexTokens.bgDark else ProbeDexTokens.bgLight
    val cardC = if (dark) ProbeDexTokens.bgDarkElevated else ProbeDexTokens.bgLight
    val inkC = if (dark) Color.White else ProbeDexTokens.ink
    val subC = if (dark) Color.White.copy(alpha = 0.55f) else ProbeDexTokens.inkSub
    val divC = if (dark) Color.White.copy(alpha = 0.06f) else ProbeDexTokens.divider

    // "high" sorts by apy30d from largest to smallest, so 12.0, -3.0, 8.5 becomes 12.0, 8.5, -3.0.
    // "mine" keeps the first two entries, or fewer if the list is shorter. Any other id shows the
    // full list.
    val items = when (tab) {
        "high" -> ProbeDexMockData.vaults.sortedByDescending { it.apy30d }
        "mine" -> ProbeDexMockData.vaults.take(2)
        else -> ProbeDexMockData.vaults
    }

    Column(modifier = Modifier.fillMaxSize().background(bgC)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Giving each card weight(1f) splits the row into three equal widths. The figures are
            // fixed strings and do not come from the vault data.
            SummaryCard("跟单中", "2", "vault", null, cardC, divC, inkC, subC, Modifier.weight(1f))
            SummaryCard("7d 收益", "+$245", "USDC", ProbeDexTokens.profit, cardC, divC, inkC, subC, Modifier.weight(1f))
            SummaryCard("待结算", "$12.4", "builder fee", null, cardC, divC, inkC, subC, Modifier.weight(1f))
        }
        // horizontalScroll lets the chips run past the screen edge instead of being squeezed.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TABS.forEach { (id, lbl) ->
                val on = tab == id
                // The 999.dp radius makes a pill. Clipping before background keeps the fill inside
                // that shape, and clickable comes before padding so the whole pill responds to
                // taps. Writing tab triggers the recomposition that recomputes items.
                Box(modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (on) ProbeDexTokens.orange else cardC).clickable { tab = id }.padding(horizontal = 14.dp, vertical = 7.dp)) { Text(lbl, fontSize = 12.sp, color = if (on) Color.White else subC, fontWeight = FontWeight.SemiBold) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the list the height left over in the Column, which gives the LazyColumn
        // the bounded height it needs to scroll.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items) { v ->
                val h = ProbeDexMockData.humanById(v.humanId)
                // When no human matches, the card shows "—" for name and role and an orange
                // avatar, and tapping the avatar does nothing.
                VaultCardLarge(v, h?.name ?: "—", h?.role ?: "—", h?.color ?: ProbeDexTokens.orange, cardC, divC, inkC, subC, dark,
                    onFollow = { onFollow(v.id) },
                    onOpenHuman = { if (h != null) onOpenHuman(h.id) },
                )
            }
        }
    }
}

@Composable
private fun SummaryCard(label: String, value: String, sub: String, valueColor: Color? = null, bg: Color, border: Color, ink: Color, inkSub: Color, modifier: Modifier = Modifier) {
    // Clip comes first so the background and border share the 12.dp rounded shape, and padding
    // comes last so it insets only the text.
    Column(modifier = modifier.clip(RoundedCornerShape(12.dp)).background(bg).border(1.dp, border, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(label, fontSize = 10.sp, color = inkSub)
        // A null valueColor falls back to ink.
        Text(value, fontSize = 17.sp, color = valueColor ?: ink, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(sub, fontSize = 9.sp, color = inkSub)
    }
}

@Composable
private fun VaultCardLarge(v: VaultMeta, humanName: String, humanRole: String, avatarBg: Color, cardBg: Color, border: Color, ink: Color, sub: Color, dark: Boolean, onFollow: () -> Unit, onOpenHuman: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardBg).border(1.dp, border, RoundedCornerShape(16.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The avatar is a plain colored circle with no content, and tapping it calls
            // onOpenHuman.
            Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(avatarBg).clickable(onClick = onOpenHuman))
            Column(modifier = Modifier.weight(1f)) {
                Text(v.name, fontSize = 13.sp, color = ink, fontWeight = FontWeight.Bold)
                Text("$humanName · $humanRole", fontSize = 11.sp, color = sub)
            }
            Column(horizontalAlignment = Alignment.End) {
                // "%+.1f" always prints a sign, so 12.34 becomes "+12.3%" and -3.0 becomes
                // "-3.0%". Zero counts as non-negative and is drawn orange. String.format follows
                // the default locale, so the decimal separator can differ by device.
                Text("${"%+.1f".format(v.apy30d)}%", fontSize = 22.sp, color = if (v.apy30d >= 0) ProbeDexTokens.orange else ProbeDexTokens.loss, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("30 日实测", fontSize = 9.sp, color = sub)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // aum is divided by one million, so 2,450,000 is shown as "¥2.5M".
            StatCell("AUM", "¥${"%.1f".format(v.aum / 1e6)}M", null, sub, ink, Modifier.weight(1f))
            StatCell("跟单", "${v.followers}", null, sub, ink, Modifier.weight(1f))
            // maxDrawdown is printed with no change of sign and always in the loss color.
            StatCell("最大回撤", "${"%.1f".format(v.maxDrawdown)}%", ProbeDexTokens.loss, sub, ink, Modifier.weight(1f))
            StatCell("锁定", "${v.lockDays}d", null, sub, ink, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Seeding from the id hash passes the same seed for a given vault on every
            // recomposition. The up flag follows the sign of apy30d, the same check used for the
            // APY color.
            Sparkline(width = 80.dp, height = 24.dp, up = v.apy30d >= 0, seed = v.id.hashCode())
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Draws five dots and fills the first v.risk of them orange. A risk of 3 gives
                // three orange dots and two dim ones, a risk of 0 or less fills none, and a risk
                // of 5 or more fills all five.
                repeat(5) { i ->
                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(if (i < v.risk) ProbeDexTokens.orange else if (dark) Color.White.copy(alpha = 0.15f) else ProbeDexTokens.divider))
                }
            }
            // This weighted spacer takes the remaining width and pushes the follow button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The button label includes humanName, so it reads "跟单 —" when no human was found.
            Box(
                modifier = Modifier.height(32.dp).clip(RoundedCornerShape(999.dp)).background(Brush.verticalGradient(listOf(Color(0xFFF9A05D), Color(0xFFDD3C28)))).clickable(onClick = onFollow).padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("跟单 $humanName", fontSize = 12.sp, color = Color.White, fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun StatCell(label: String, value: String, color: Color?, labelColor: Color, valueColor: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(label, fontSize = 10.sp, color = labelColor)
        // A non-null color overrides valueColor, which is how the drawdown cell gets the loss
        // color.
        Text(value, fontSize = 11.sp, color = color ?: valueColor, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
