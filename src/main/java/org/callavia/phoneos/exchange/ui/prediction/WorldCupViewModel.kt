/*
 * Holds the World Cup prediction screen in a single WorldCupUiState flow that the UI observes and
 * changes only through this view model's methods. Construction triggers refresh, which
 * authenticates and then starts the section loaders as child coroutines. Open and close methods
 * flip sheet and dialog flags and check betting rules first. The bet methods post to the
 * repository, report the result as a toast, and then reload either the whole screen or just the
 * champion data. Loosely typed repository maps become ChampionCandidate and ChampionPosition
 * values, with a default for each missing field.
 */
package org.callavia.phoneos.exchange.ui.prediction

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.WorldCupMatch
import org.callavia.phoneos.exchange.model.WorldCupOutcome
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class WorldCupViewModel @Inject constructor(
    internal val repo: ExchangeRepository,
) : ViewModel() {

    /**
     * Every write goes through update, so edits from concurrent coroutines build on the latest
     * copy instead of overwriting each other. The flow is internal, so code elsewhere in the
     * module can also write to it.
     */
    internal val _state = MutableStateFlow(WorldCupUiState())
    val state: StateFlow<WorldCupUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the view model is created, before any screen event.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            // Authentication finishes before any section loads start. Its result is stored either
            // way, and the sections are launched even when it returns false.
            val authed = repo.ensureAuthenticated()
            _state.update { it.copy(isAuthed = authed) }

            // Sections load concurrently; the loading flag is cleared without waiting for them.
            launch { refreshWorldCupState() }
            launch { refreshPositions() }
            launch { refreshKoPositions() }
            launch { refreshShkdAvailable() }
            launch { refreshChampionPool() }
            launch { refreshChampionPositions() }
            _state.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Standings are fetched one group at a time, in order. If a group name appears twice,
     * associate keeps only the last entry. An empty group list gives an empty map.
     */
    private suspend fun refreshGroupStandings() {
        val groups = repo.getWorldCupGroups()
        val standingsMap = groups.associate { group ->
            group to repo.getWorldCupStandings(group)
        }
        _state.update { it.copy(groups = groups, groupStandings = standingsMap) }
    }

    private suspend fun refreshUpcomingMatches() {
        // allUpcoming must be stored before reloadFeatured runs, because reloadFeatured reads it
        // back from state rather than taking it as an argument.
        val upcoming = repo.getWorldCupMatches(status = "upcoming")
        _state.update { it.copy(allUpcoming = upcoming) }
        reloadFeatured()
    }

    private suspend fun refreshChampionTeams() {
        val pool = repo.getChampionPool()
        if (pool != null) {
            val teams = parseChampionTeams(pool)
            // A pool with no status counts as "open", which openChampionBet treats as betting
            // allowed. A null pool leaves the previous champions and status in place.
            val poolStatus = pool["status"]?.toString() ?: "open"
            _state.update { it.copy(champions = teams, championStatus = poolStatus) }
        }
    }

    private suspend fun refreshChampionPositionList() {
        reloadChampionPositions()
    }

    private suspend fun refreshBracket() {
        val bracket = repo.getWorldCupBracket()
        _state.update { it.copy(bracket = bracket) }
    }

    private suspend fun refreshLeaderboardMatches() {
        val matches = repo.getWorldCupMatches()
        _state.update { it.copy(leaderboardMatches = matches) }
    }

    /**
     * When a season is known, the match list is cut down to its current stage and selectedStage is
     * reset to that stage, replacing any stage the user picked. Without a season, every upcoming
     * match is shown and no stage fields change.
     */
    private suspend fun reloadFeatured() {
        val season = repo.getWorldCupSeason()
        if (season != null) {
            val filtered = filterForStage(_state.value.allUpcoming, season.currentStage)
            _state.update {
                it.copy(
                    matches = filtered,
                    currentStage = season.currentStage,
                    selectedStage = season.currentStage,
                )
            }
        } else {
            _state.update { it.copy(matches = _state.value.allUpcoming) }
        }
    }

    internal suspend fun reloadChampionPositions() {
        // Positions are fetched again if the state changed concurrently.
        _state.update { it.copy(championPositions = parseChampionPositions(repo.getChampionPositions())) }
    }

    /**
     * The filter reads allUpcoming from the same snapshot being copied, so selectedStage and
     * matches always come from one consistent state.
     */
    fun selectStage(stage: String) {
        _state.update {
            it.copy(
                selectedStage = stage,
                matches = filterForStage(it.allUpcoming, stage),
            )
        }
    }

    /**
     * "all" returns the list unchanged and "champion" returns nothing. Any other value keeps only
     * exact stage matches. For example, "group" keeps a match whose stage is "group" and drops one
     * whose stage is "r16".
     */
    internal fun filterForStage(all: List<WorldCupMatch>, stage: String): List<WorldCupMatch> = when (stage) {
        "all" -> all
        "champion" -> emptyList()
        else -> all.filter { it.stage == stage }
    }

    /**
     * Teams without a code are dropped, and a missing name falls back to the code. impliedProb is
     * treated as a fraction, scaled by 100 and truncated: 0.237 becomes 23.7, which becomes 23. A
     * missing teamId becomes 0, which openChampionBet later refuses.
     */
    private fun parseChampionTeams(pool: Map<String, Any?>): List<ChampionCandidate> {
        val teams = pool["teams"] as? List<Map<String, Any>> ?: emptyList()
        return teams.mapNotNull { t ->
            val code = t["code"]?.toString() ?: return@mapNotNull null
            ChampionCandidate(
                code = code,
                flag = t["flag"]?.toString() ?: "\uD83C\uDFF3\uFE0F",
                name = t["name"]?.toString() ?: code,
                impliedProbPct = ((t["impliedProb"] as? Number)?.toDouble()?.times(100))?.toInt() ?: 0,
                odds = (t["odds"] as? Number)?.toDouble() ?: 0.0,
                pool = (t["pool"] as? Number)?.toDouble() ?: 0.0,
                locked = (t["locked"] as? Boolean) ?: false,
                teamId = (t["teamId"] as? Number)?.toLong() ?: 0L,
            )
        }
    }

    /**
     * Entries without a numeric id are skipped. pnl stays null when absent, while every other
     * number falls back to 0.0 and status falls back to "open".
     */
    private fun parseChampionPositions(raw: List<Map<String, Any?>>): List<ChampionPosition> =
        raw.mapNotNull { p ->
            val id = (p["id"] as? Number)?.toLong() ?: return@mapNotNull null
            ChampionPosition(
                id = id,
                teamId = (p["teamId"] as? Number)?.toLong() ?: 0L,
                teamCode = p["teamCode"]?.toString() ?: "",
                teamName = p["teamName"]?.toString() ?: "",
                flag = p["flag"]?.toString() ?: "\uD83C\uDFF3\uFE0F",
                stake = (p["stake"] as? Number)?.toDouble() ?: 0.0,
                avgImpliedPrice = (p["avgImpliedPrice"] as? Number)?.toDouble() ?: 0.0,
                currentOdds = (p["currentOdds"] as? Number)?.toDouble() ?: 0.0,
                currentValue = (p["currentValue"] as? Number)?.toDouble() ?: 0.0,
                unrealizedPnl = (p["unrealizedPnl"] as? Number)?.toDouble() ?: 0.0,
                status = p["status"]?.toString() ?: "open",
                pnl = (p["pnl"] as? Number)?.toDouble(),
            )
        }

    /**
     * The bet dialog opens only for an upcoming match whose outcome is still open. Otherwise only
     * a toast is set and selected1x2 keeps its old value.
     */
    fun openOutcomeBet(match: WorldCupMatch, outcome: WorldCupOutcome) {
        if (match.status != "upcoming" || outcome.status != "open") {
            _state.update { it.copy(toast = "已锁盘 / Betting closed") }
            return
        }
        _state.update { it.copy(selected1x2 = match to outcome) }
    }

    fun closeBet1x2() {
        _state.update { it.copy(selected1x2 = null) }
    }

    fun openPositions() {
        _state.update { it.copy(showPositionsSheet = true) }
    }

    fun closePositions() {
        _state.update { it.copy(showPositionsSheet = false) }
    }

    /**
     * The checks run in order: pool status, then elimination, then a usable teamId. The first
     * failing check sets its toast and stops, so a closed pool hides the other reasons.
     */
    fun openChampionBet(c: ChampionCandidate) {
        if (_state.value.championStatus != "open") {
            _state.update { it.copy(toast = "冠军盘已锁 / Champion betting closed") }
            return
        }
        if (c.locked) {
            _state.update { it.copy(toast = "该队已淘汰 / Team eliminated") }
            return
        }
        if (c.teamId <= 0) {
            _state.update { it.copy(toast = "数据加载中, 请稍后 / Loading, retry") }
            return
        }
        _state.update { it.copy(selectedChampion = c) }
    }

    fun closeChampionBet() {
        _state.update { it.copy(selectedChampion = null) }
    }

    fun openChampionPositions() {
        _state.update { it.copy(showChampionPositionsSheet = true) }
    }

    fun closeChampionPositions() {
        _state.update { it.copy(showChampionPositionsSheet = false) }
    }

    fun clearToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * The sheet appears at once with a loading flag. The finished matches are filled in by a
     * coroutine, sorted with KickoffDescendingComparator.
     */
    fun openResults() {
        _state.update { it.copy(showResultsSheet = true, isLoadingResults = true) }
        viewModelScope.launch {
            val finished = repo.getWorldCupMatches(status = "finished")
            val sorted = finished.sortedWith(KickoffDescendingComparator())
            _state.update { it.copy(results = sorted, isLoadingResults = false) }
        }
    }

    fun closeResults() {
        _state.update { it.copy(showResultsSheet = false) }
    }

    /**
     * Success counts only when "ok" is exactly Boolean true. The toast shows the amount to two
     * decimals, so 12.5 appears as 12.50. On failure, selectedChampion is kept so the dialog stays
     * open, and a blank or non-string message falls back to the default text.
     */
    fun betChampion(teamId: Long, amount: Double) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmittingChampion = true) }
            val result = repo.betChampion(teamId, amount)
            _state.update {
                if (result["ok"] == true) {
                    it.copy(
                        isSubmittingChampion = false,
                        toast = "押注成功 / Bet ${"%.2f".format(amount)} SHKD",
                        selectedChampion = null,
                    )
                } else {
                    it.copy(
                        isSubmittingChampion = false,
                        toast = (result["message"] as? String)?.takeIf { m -> m.isNotBlank() }
                            ?: "押注失败 / Bet failed",
                    )
                }
            }
            // Only the champion pool and positions are reloaded, in parallel, instead of a full
            // refresh.
            launch { reloadChampionPool() }
            launch { reloadChampionPositions() }
        }
    }

    /**
     * The same champion parsing as refreshChampionTeams. A null pool leaves the current champions
     * untouched.
     */
    internal suspend fun reloadChampionPool() {
        val pool = repo.getChampionPool()
        if (pool != null) {
            val teams = parseChampionTeams(pool)
            val poolStatus = pool["status"]?.toString() ?: "open"
            _state.update { it.copy(champions = teams, championStatus = poolStatus) }
        }
    }

    /**
     * isSubmitting is shared with betKo. The outcome toast is set before refresh starts its
     * reload.
     */
    fun bet1x2(matchId: Long, outcomeCode: String, amount: Double) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true) }
            val result = repo.worldCup1x2Bet(matchId, outcomeCode, amount)
            _state.update {
                if (result["ok"] == true) {
                    it.copy(
                        isSubmitting = false,
                        toast = "下注成功 / Bet ${"%.2f".format(amount)} SHKD",
                        selected1x2 = null,
                    )
                } else {
                    it.copy(
                        isSubmitting = false,
                        toast = (result["message"] as? String)?.takeIf { m -> m.isNotBlank() }
                            ?: "下注失败 / Bet failed",
                    )
                }
            }
            // refresh launches its own coroutine, so this bet's coroutine returns without waiting
            // for the reload.
            refresh()
        }
    }

    /**
     * This also clears selected1x2, so knockout bets share the 1x2 dialog selection.
     */
    fun betKo(matchId: Long, outcomeCode: String, amount: Double) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true) }
            val result = repo.worldCupKoBet(matchId, outcomeCode, amount)
            _state.update {
                if (result["ok"] == true) {
                    it.copy(
                        isSubmitting = false,
                        toast = "下注成功 / Bet ${"%.2f".format(amount)} SHKD",
                        selected1x2 = null,
                    )
                } else {
                    it.copy(
                        isSubmitting = false,
                        toast = (result["message"] as? String)?.takeIf { m -> m.isNotBlank() }
                            ?: "下注失败 / Bet failed",
                    )
                }
            }
            refresh()
        }
    }

    /**
     * Only the codes "ADV_A" and "ADV_B" go to the knockout endpoint. Every other code, including
     * unknown ones, is sent as a 1x2 bet.
     */
    fun placeBet(matchId: Long, outcomeCode: String, amount: Double) {
        if (outcomeCode == "ADV_A" || outcomeCode == "ADV_B") {
            betKo(matchId, outcomeCode, amount)
        } else {
            bet1x2(matchId, outcomeCode, amount)
        }
    }
}
