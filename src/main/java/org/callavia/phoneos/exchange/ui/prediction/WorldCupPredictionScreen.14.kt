/*
 * Renders a scrolling board of match prediction markets from a WorldCupViewModel, whose matches
 * and error flows are collected as Compose state. The screen shows one of three bodies: a stub
 * notice when the error is ApiError.StubMode, a loading line while the list is empty and no error
 * is set, or otherwise a title followed by one card per match. Tapping a card toggles a locally
 * remembered selected id and also reports the id to the view model. Only the card whose id equals
 * that selection shows its odds and factor rows. Private helpers draw cells, badges and stats and
 * format kickoff time and volume.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.SpacingTokens
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.Radii
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Polymarket-style match board: question + credibility badge + Yes/No YES%
 * cards + meta (volume / kickoff).
 */
@Composable
fun WorldCupPredictionScreen(
    onBack: () -> Unit,
    onTeamClick: (String) -> Unit = {},
    vm: WorldCupViewModel = viewModel(),
) {
    val ex = CallaViaTheme.ex
    val scroll = rememberScrollState()
    // Collecting as state makes the screen recompose whenever the view model emits a new match
    // list or error.
    val matches by vm.matches.collectAsState()
    val error by vm.error.collectAsState()
    // Holds the id of the one expanded card, or null when none is expanded. Because it is a single
    // id, at most one card can be open at a time. It uses remember, not rememberSaveable, so it
    // resets when the composition is recreated.
    var selected by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .background(ex.bg)
    ) {
        ExchangeTopBar(
            title = stringResource(R.string.btn_world_cup_prediction),
            onBack = onBack,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal, vertical = ExchangeStyle.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md),
        ) {
            // Branch order matters. StubMode is checked first, so the stub hint replaces the cards
            // even if matches is non-empty. The else branch also catches an empty list with a
            // non-stub error, which shows the title and no cards.
            when {
                error == ApiError.StubMode -> StubHint()
                matches.isEmpty() && error == null ->
                    Text(
                        stringResource(R.string.wc_board_loading),
                        color = ex.textSecondary.copy(alpha = 0.6f),
                        fontSize = ExchangeStyle.Type.micro,
                    )
                else -> {
                    Text(
                        stringResource(R.string.wc_board_title),
                        color = ex.textPrimary,
                        fontSize = ExchangeStyle.Type.titleLarge,
                    )
                    // Tapping the already expanded card sets the selection to null, which
                    // collapses it. Tapping another card moves the selection to that card.
                    // selectMatch is called on every tap, including one that collapses a card.
                    matches.forEach { m ->
                        MatchMarketCard(
                            m = m,
                            expanded = selected == m.id,
                            onTap = {
                                selected = if (selected == m.id) null else m.id
                                vm.selectMatch(m.id)
                            },
                            onTeamClick = onTeamClick
                        )
                    }
                }
            }

            // Sits outside the when, so the disclaimer shows under every branch.
            Text(
                stringResource(R.string.wc_disclaimer),
                color = ex.textSecondary.copy(alpha = 0.6f),
                fontSize = ExchangeStyle.Type.micro,
            )
            Spacer(Modifier.height(SpacingTokens.XXXL))
        }
    }
}

@Composable
private fun StubHint() {
    val ex = CallaViaTheme.ex
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.radius3)),
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.xs),
    ) {
        Text(
            text = stringResource(R.string.wccup_stub_title),
            fontSize = ExchangeStyle.Type.body,
            color = ex.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.wcup_stub_body),
            fontSize = ExchangeStyle.Type.caption,
            color = ex.textSecondary,
        )
    }
}

/**
 * The whole card is clickable for expand and collapse. Factor rows carry their own clickable, and
 * that inner handler takes taps on those rows, so they report a team instead of toggling the card.
 */
@Composable
private fun MatchMarketCard(
    m: CupMatchView,
    expanded: Boolean,
    onTap: () -> Unit,
    onTeamClick: (String) -> Unit,
) {
    val ex = CallaViaTheme.ex
    val shape = RoundedCornerShape(Radii.radius3)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ex.card)
            .border(1.dp, ex.divider, shape)
            .clickable(onClick = onTap)
            .padding(ExchangeStyle.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
    ) {
        // Title row: question + credibility badge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the match title all leftover width, which pushes the credibility
            // badge to the end of the row.
            Text(
                text = "${m.homeCode} vs ${m.awayCode}",
                modifier = Modifier.weight(1f),
                color = ex.textPrimary,
                fontSize = ExchangeStyle.Type.body,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(ExchangeStyle.Spacing.xs))
            CredibilityBadge(m.sourceKind)
        }
        // Limited to one line with an ellipsis, so long team names never grow the card's height.
        Text(
            text = stringResource(
                R.string.wc_board_match_question,
                m.homeName,
                m.awayName,
            ),
            color = ex.textSecondary.copy(alpha = 0.7f),
            fontSize = ExchangeStyle.Type.micro,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Yes cell (home wins).
        PriceCell(
            price = m.probHome,
            label = stringResource(R.string.wc_w_win, m.homeName),
            yesColor = ex.cyan,
        )
        // No cell (away wins), priced as the complement of the Yes cell.
        PriceCell(
            price = 1.0 - m.probHome,
            label = stringResource(R.string.wc_w_win, m.awayName),
            yesColor = ex.yellow,
        )

        // Meta: volume / kickoff.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(
                    R.string.wc_board_volume,
                    formatVolume(m.volume),
                ),
                modifier = Modifier.weight(1f),
                color = ex.textSecondary.copy(alpha = 0.6f),
                fontSize = ExchangeStyle.Type.micro,
            )
            // Shows an empty string when kickoffMs is zero or negative; see formatKickoff.
            Text(
                text = formatKickoff(m.kickoffMs),
                color = ex.textSecondary.copy(alpha = 0.6f),
                fontSize = ExchangeStyle.Type.micro,
            )
        }

        // Expanded: 1X2 odds + factors.
        if (expanded) {
            // The odds and factor section is composed only for the selected card.
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            ) {
                // "%.2f" uses the default locale, so the decimal separator follows the device. For
                // example, 2.5 renders as "2.50", or as "2,50" in a comma locale.
                Stat(stringResource(R.string.wc_home_odds), "%.2f".format(m.oddsHome), ex.cyan)
                Stat(stringResource(R.string.wc_draw_odds), "%.2f".format(m.oddsDraw), ex.textPrimary)
                Stat(stringResource(R.string.wc_away_odds), "%.2f".format(m.oddsAway), ex.yellow)
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            m.factors.forEach { f ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A null factor value counts as 0.0 and so picks the home side. Values
                            // of 0 or more pass homeName and negative values pass awayName. The
                            // full team name is sent, not the code.
                            onTeamClick(if ((f.value ?: 0.0) >= 0) m.homeName else m.awayName)
                        },
                ) {
                    Text(
                        text = f.label,
                        modifier = Modifier.weight(1f),
                        color = ex.textSecondary,
                        fontSize = ExchangeStyle.Type.micro,
                    )
                    Text(
                        text = f.display,
                        color = ex.textPrimary,
                        fontSize = ExchangeStyle.Type.micro,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * A single Polymarket-style outcome cell — "X wins" question + YES%.
 */
@Composable
private fun PriceCell(price: Double, label: String, yesColor: Color) {
    // The card passes the home probability and its complement. For example, probHome 0.62 shows
    // "62%" here and 1.0 - 0.62 shows "38%" in the other cell. The value is not clamped, so
    // anything outside 0..1 displays as given.
    val ex = CallaViaTheme.ex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(Radii.radius2))
            .background(ex.bg.copy(alpha = 0.5f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f).padding(horizontal = ExchangeStyle.Spacing.sm),
            color = ex.textPrimary,
            fontSize = ExchangeStyle.Type.micro,
        )
        // "%.0f" rounds half up. For example, a price of 0.625 becomes 62.5 and shows "63%".
        Text(
            text = "%.0f%%".format(price * 100),
            modifier = Modifier.padding(horizontal = ExchangeStyle.Spacing.sm),
            color = yesColor,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun CredibilityBadge(kind: OddsSource) {
    val ex = CallaViaTheme.ex
    // The when has no else branch and is used as a value, so it must cover every OddsSource case.
    // Adding a new case will not compile until this when gets a matching branch.
    val (color, text) = when (kind) {
        OddsSource.STATIC_BOOK -> ex.red.copy(alpha = 0.9f) to
                stringResource(R.string.wc_badge_static)
        // ESTIMATED — neutral cyan.
        OddsSource.ESTIMATED -> ex.cyan.copy(alpha = 0.9f) to
                stringResource(R.string.wc_badge_estimated)
        // BETTING_EXCHANGE — neutral grey-cyan.
        OddsSource.BETTING_EXCHANGE -> ex.cyan.copy(alpha = 0.6f) to
                stringResource(R.string.wc_badge_betfair)
        // MIXED — neutral.
        OddsSource.MIXED -> ex.textSecondary to
                stringResource(R.string.wc_badge_mixed)
    }
    // copy(alpha = 0.25f) replaces the alpha rather than multiplying it. Every badge background is
    // therefore at 0.25 alpha, while the text keeps the alpha set above, such as 0.9 for
    // STATIC_BOOK.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(Radii.radius1))
            .background(color.copy(alpha = 0.25f))
            .padding(horizontal = ExchangeStyle.Spacing.xs, vertical = ExchangeStyle.Spacing.xxs),
        color = color,
        fontSize = ExchangeStyle.Type.micro,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Stacks a small secondary-colored label above a bold value drawn in the caller's color.
 */
@Composable
private fun Stat(label: String, value: String, color: Color) {
    val ex = CallaViaTheme.ex
    Column(modifier = Modifier) {
        Text(label, color = ex.textSecondary, fontSize = ExchangeStyle.Type.micro)
        Text(
            value,
            color = color,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Places the label at the start and the value at the end, with the weighted spacer taking the gap
 * between them. A null color falls back to textPrimary.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
    bold: Boolean = false,
    color: Color? = null,
) {
    val ex = CallaViaTheme.ex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = ex.textSecondary,
            fontSize = ExchangeStyle.Type.captionSmall,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = color ?: ex.textPrimary,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun stageLabel(stage: String): String = when (stage) {
    "group" -> stringResource(R.string.wc_stage_group)
    "r32" -> stringResource(R.string.wc_stage_r32)
    "r16" -> stringResource(R.string.wc_stage_r16)
    "qf" -> stringResource(R.string.wc_stage_qf)
    "sf" -> stringResource(R.string.wc_stage_sf)
    "3rd" -> stringResource(R.string.wc_stage_3rd)
    "final" -> stringResource(R.string.wc_stage_final)
    else -> stage
}

/**
 * Returns "" for zero or negative times so an unset kickoff shows nothing. Otherwise it prints
 * month, day and 24-hour time with no year, in the default locale and the device's default time
 * zone. A new formatter is created on each call.
 */
private fun formatKickoff(ms: Long): String =
    if (ms <= 0L) ""
    else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        .format(Date(ms))

/**
 * Picks a suffix by threshold and scales the value to one decimal place. For example, 1_234_567
 * gives "1.2M" and 45_600 gives "45.6K". Below 1 000, toInt truncates, so 812.7 gives "812".
 */
private fun formatVolume(v: Double): String = when {
    v >= 1_000_000 -> "%.1fM".format(v / 1_000_000)
    v >= 1_000 -> "%.1fK".format(v / 1_000)
    else -> v.toInt().toString()
}
