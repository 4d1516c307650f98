package org.callavia.phoneos.exchange.ui.prediction

import org.callavia.phoneos.exchange.model.WorldCup1x2Position
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome

/**
 * All fields are val and have defaults, so WorldCupUiState() is the empty starting screen, with
 * the stage filter at "all" and the champion market at "open". Being a data class, it is changed
 * with copy(), and equality compares every field. A null selected1x2 or selectedChampion means no match
 * or candidate is selected.
 */
data class WorldCupUiState(
    val matches: List<WorldCupMatch>        = emptyList(),
    val positions1x2: List<WorldCup1x2Position>   = emptyList(),
    val positionsKo: List<WorldCup1x2Position>   = emptyList(),
    val isAuthed: Boolean                   = false,

    /** Full upcoming schedule. */
    val allUpcoming: List<WorldCupMatch>    = emptyList(),
    /** Stages present in the loaded data. */
    val presentStages: Set<String>          = emptySet(),

    // ── Champion market ───────────────────────────────────────────────────────
    val champions: List<ChampionCandidate>       = emptyList(),
    val championPositions: List<ChampionPosition> = emptyList(),
    val championStatus: String                   = "open",

    val isLoading: Boolean                  = false,
    val isSubmitting: Boolean               = false,
    val isSubmittingChampion: Boolean       = false,
    val error: String?                      = null,
    val toast: String?                      = null,

    val selectedStage: String               = "all",
    val selected1x2: Pair<WorldCupMatch, WorldCupOutcome>? = null,
    val showPositionsSheet: Boolean         = false,
    val showChampionPositionsSheet: Boolean = false,
    val selectedChampion: ChampionCandidate? = null,

    // ── Results ───────────────────────────────────────────────────────────────
    val results: List<WorldCupMatch>        = emptyList(),
    val isLoadingResults: Boolean           = false,
    val showResultsSheet: Boolean           = false,

    val shkdAvailable: Double               = 0.0,

    // ── Groups, bracket and season ────────────────────────────────────────────
    val groups: List<String>                = emptyList(),
    val groupStandings: Map<String, List<Map<String, Any?>>> = emptyMap(),
    val bracket: Map<String, Any?>?         = null,
    val leaderboardMatches: List<WorldCupMatch> = emptyList(),
    val currentStage: String                = "all",
)
