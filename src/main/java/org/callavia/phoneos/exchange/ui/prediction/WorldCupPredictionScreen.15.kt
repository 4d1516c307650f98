package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
private fun ChampionGrid(
    candidates: List<ChampionCandidate>,
    locked: Boolean,
    onTap: (ChampionCandidate) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Locking changes more than this hint: the same flag goes to every item, which decides how
        // a tap is handled.
        if (locked) {
            Text(
                stringResource(R.string.wc_champion_locked_hint),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.micro,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            HorizontalDivider(color = CallaViaTheme.ex.cardBorder, thickness = 0.5.dp)
        }
        // The grid is measured after the hint and divider, so when locked it fills only the height
        // left below them.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from each candidate's code, so item state follows the candidate when the
            // list reorders; two candidates sharing a code make the lazy grid throw.
            items(candidates, key = { it.code }) { candidate ->
                ChampionCandidateItem(candidate, locked, onTap)
            }
        }
    }
}

@Composable
private fun WorldCupLoadingOrEmpty(loading: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Without loading, this is the empty placeholder, not an error view.
        if (loading) {
            CircularProgressIndicator(color = CallaViaTheme.ex.orange)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The null description marks the icon as decorative; the title below carries the
                // meaning for screen readers.
                Icon(Icons.Filled.SportsSoccer, null, tint = CallaViaTheme.ex.textSecondary, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(
                    stringResource(R.string.wc_empty_title),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
        }
    }
}
