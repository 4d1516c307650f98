/*
 * Renders one lazy list from the view model's collected state: a header with a loading bar, a
 * search-or-URL field, a WalletConnect card, then (only while the trimmed query is empty) the
 * banner, the featured row and the category chips, and last the entry rows. Each DApp-opening tap
 * and the keyboard's Go action pass through the local `open` lambda, which records the visit with
 * the view model before the caller's navigation callback runs. Typing, choosing a category and
 * starring call back into the view model, and the new state it publishes recomposes the list.
 */
package org.callavia.phoneos.dapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * DApp discovery (route `dapp_browser`): search or enter a URL, the WalletConnect link, the
 * banner, featured DApps, then the DApps of the chosen category. Opening one records the visit.
 */
@Composable
fun DAppDiscoveryScreen(
    onBack: () -> Unit,
    onOpenDApp: (url: String, title: String) -> Unit,
    onOpenWalletConnect: () -> Unit,
    viewModel: DAppDiscoveryViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED; each new state object recomposes the
    // whole screen.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val ex = CallaViaTheme.ex
    // Recording comes before navigation so the visit is stored even if the caller leaves this
    // screen at once; the banner, featured bubbles, list rows and Go action all use this lambda.
    val open = { url: String, title: String ->
        viewModel.recordVisit(url, title)
        onOpenDApp(url, title)
    }
    // Trimming once means a query of only spaces counts as empty, and the same trimmed value
    // drives the filter, which sections show and the Go action. In a search, distinctBy keeps the
    // first entry per URL, so a DApp filed under two categories appears once; matching ignores
    // case, so "swap" finds a name "DEX Swap".
    val query = ui.searchQuery.trim()
    // A search runs over every category; without one the active category is listed.
    val entries = if (query.isEmpty()) ui.page.byCategory[ui.activeCategory].orEmpty()
    else ui.page.byCategory.values.flatten().distinctBy { it.url }
        .filter { it.name.contains(query, true) || it.description.contains(query, true) }

    // Fixed sections are single items ahead of the entry rows, so they scroll away with the list
    // rather than staying pinned.
    LazyColumn(
        Modifier.fillMaxSize().background(ex.bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back), tint = ex.textPrimary) }
                Text(stringResource(R.string.dapp_discover_title), color = ex.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            // The bar sits inside the header item under the title and shows only while loading;
            // the rest of the list still draws whatever page is already held.
            if (ui.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ex.orange)
        }
        item {
            // The field shows the raw, untrimmed query so typed spaces are kept; Go opens the
            // trimmed text as both URL and title, exactly as typed with no scheme added, and does
            // nothing when it is empty.
            OutlinedTextField(
                value = ui.searchQuery, onValueChange = viewModel::onSearchChange, singleLine = true,
                label = { Text(stringResource(R.string.dapp_browser_search_hint)) },
                placeholder = { Text(stringResource(R.string.dapp_url_hint)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { if (query.isNotEmpty()) open(query, query) }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // This card is shown whether or not a search is running and leaves through
        // onOpenWalletConnect without recording a visit.
        item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ex.card)
                    .border(1.dp, ex.cardBorder, RoundedCornerShape(14.dp)).clickable(onClick = onOpenWalletConnect).padding(14.dp),
            ) {
                Text(stringResource(R.string.wc_title), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.dapp_browser_subtitle_wcv2), color = ex.textSecondary, fontSize = 12.sp)
            }
        }
        // takeIf turns the banner into null during a search, so it shows only with a banner
        // present and an empty query; an unparseable or missing colour falls back to orange.
        ui.page.banner?.takeIf { query.isEmpty() }?.let { banner ->
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(hexColor(banner.colorHex) ?: ex.orange)
                        .clickable { open(banner.ctaUrl, banner.title) }.padding(16.dp),
                ) {
                    Text(banner.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text(banner.subtitle, color = Color.White, fontSize = 12.sp)
                    Text(banner.ctaLabel, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        // The heading sits in the same item as the row, so an empty featured list leaves no orphan
        // title.
        if (query.isEmpty() && ui.page.featured.isNotEmpty()) {
            item {
                Text(stringResource(R.string.dapp_featured), color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each bubble column is 72dp wide and the name is cut to one line, keeping the
                    // row's items evenly spaced.
                    items(ui.page.featured) { entry ->
                        Column(
                            Modifier.width(72.dp).clickable { open(entry.url, entry.name) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            DAppBubble(entry)
                            Text(entry.name, color = ex.textPrimary, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
        // The chips are hidden during a search because search results ignore the active category.
        if (query.isEmpty()) {
            item {
                // A remembered scroll state lets many chips scroll sideways instead of wrapping,
                // and keeps the position across recompositions.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ui.page.categories.forEach { category ->
                        val active = category == ui.activeCategory
                        // A chip is active when its string equals activeCategory; tapping it asks
                        // the view model to change category, and the entries are recomputed from
                        // byCategory on the next state, giving an empty list if that category has
                        // no key.
                        Text(
                            categoryLabel(category), fontSize = 12.sp, color = if (active) Color.White else ex.textPrimary,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) ex.orange else ex.card)
                                .border(1.dp, ex.cardBorder, RoundedCornerShape(50)).clickable { viewModel.onSelectCategory(category) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
        // These rows are either the search hits from all categories or the active category's list,
        // as chosen above.
        items(entries) { entry ->
            val favorite = entry.url in ui.favoritesUrls
            // The row and the star are separate click targets: tapping the row opens the DApp,
            // tapping the star only toggles the favourite.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ex.card)
                    .clickable { open(entry.url, entry.name) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DAppBubble(entry)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(entry.name, color = ex.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(entry.description, color = ex.textSecondary, fontSize = 12.sp)
                    // Null tag or TVL is dropped and the rest joined with a middle dot, e.g. tag
                    // "DEX" and TVL "$1.2B" give "DEX · $1.2B"; with both null the line is
                    // omitted.
                    listOfNotNull(entry.tag, entry.tvl).takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), color = ex.orange, fontSize = 11.sp)
                    }
                }
                // Favourite status is looked up by URL in favoritesUrls, so the star fills as soon
                // as the view model adds that URL.
                IconButton(onClick = { viewModel.toggleFavorite(entry) }) {
                    Icon(if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder, null, tint = if (favorite) ex.orange else ex.textSecondary)
                }
            }
        }
    }
}

/** The entry's short mark on a circle of its colour. */
@Composable
private fun DAppBubble(entry: DAppDiscoveryEntry) {
    // The 44dp circle takes the entry's colour, or orange when it has none or it will not parse,
    // with the mark centred in white.
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(hexColor(entry.colorHex) ?: CallaViaTheme.ex.orange),
        contentAlignment = Alignment.Center,
    ) { Text(entry.emoji, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp) }
}

/** The known categories read in the app's language; the others as the page names them. */
@Composable
private fun categoryLabel(category: String): String = when (category) {
    "DeFi" -> stringResource(R.string.dapp_category_defi)
    "NFT" -> stringResource(R.string.dapp_category_nft)
    "GameFi" -> stringResource(R.string.dapp_category_gamefi)
    "Tools", "工具" -> stringResource(R.string.dapp_category_tools)
    else -> category
}

/**
 * A null input gives null; parseColor throws on a string it cannot read, e.g. "1E88E5" without its
 * "#", and runCatching turns that into null so callers fall back to orange instead of crashing.
 */
private fun hexColor(hex: String?): Color? =
    hex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
