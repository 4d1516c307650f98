package org.callavia.phoneos.dex

/**
 * Pure logic behind on-screen numbers (token-distribution analytics, airdrop
 * statuses, formatting, rewards and progress) so it can be tested in isolation.
 */
object DexLogic {

    /** Share (0–100) of the summed values held by the largest single value. */
    fun concentrationPct(usdtValues: List<Double>): Int {
        val total = usdtValues.sum()
        // An empty or all-zero list returns 0 instead of dividing by zero.
        if (total <= 0) return 0
        // toInt truncates. [60, 30, 10] gives 60, and 2 of 3 equal values gives 66.
        return ((usdtValues.maxOrNull() ?: 0.0) / total * 100).toInt()
    }

    /** Health score proxied from concentration. */
    fun healthScore(topPct: Int): Int =
        if (topPct >= 80) 55 else if (topPct >= 60) 68 else if (topPct >= 45) 78 else 88

    /** A token is "concentrated" (a rug risk) when the top holder owns >= 50%. */
    fun isConcentrated(topPct: Int): Boolean = topPct >= 50

    /**
     * Translate the airdrop status code to a Chinese label:
     *   1 = Issued  ·  2 = Awaiting  ·  3 = Rejected  ·  anything else = Failed
     */
    fun airdropStatusLabel(status: Int): String = when (status) {
        1 -> "已发放"
        2 -> "待发放"
        3 -> "已拒绝"
        else -> "失败"
    }

    /** Whole-number points without a decimal: 12.0 → "12", 5.5 → "5.50". */
    fun fmtPoints(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

    /** Format an AUM value using K / M suffixes, e.g. 1,500,000 → "$1.5M". */
    fun fmtAum(v: Long): String {
        val neg = v < 0
        val a = if (neg) -v else v
        val s = when {
            a >= 1_000_000 -> "\$%.1fM".format(a / 1_000_000.0)
            // %.0f rounds to whole thousands, so 2,000 gives "$2K".
            a >= 1_000 -> "\$%.0fK".format(a / 1_000.0)
            else -> "\$" + a
        }
        // The minus goes before the dollar sign: -2,000 gives "-$2K".
        return if (neg) "-$s" else s
    }

    /** Signed percent to one decimal: 4.5 → "+4.5%", -3.2 → "-3.2%". */
    fun fmtPctSigned(v: Double): String {
        // Negative values get their minus from the format itself. Zero is shown as "+0.0%".
        val sign = if (v >= 0.0) "+" else ""
        return "$sign${"%.1f".format(v)}%"
    }

    /** Format a USD value with two decimal places and thousands separators. */
    fun fmtComma2(v: Double): String = "%,.2f".format(v)

    /** Build the human-readable alert condition string. */
    fun alertCond(direction: String, targetPrice: Double): String {
        // Any direction other than "below" gets the breakout label.
        val verb = if (direction == "below") "跌破 \$" else "突破 \$"
        // A value equal to its Long truncation is whole. 12.0 gives "12" and 12.5 gives "12.50".
        val price = if (targetPrice == targetPrice.toLong().toDouble()) {
            targetPrice.toLong().toString()
        } else {
            "%.2f".format(targetPrice)
        }
        return verb + price
    }

    /**
     * Daily-check-in reward in points for the [day]-th consecutive day
     * (1-based). The weekly ladder [10,15,20,25,30,40,100] repeats every
     * week; from day 8 on each reward is at least 30. Day 0/negative → 0.
     */
    fun checkinReward(day: Int): Int {
        if (day <= 0) return 0
        val ladder = intArrayOf(10, 15, 20, 25, 30, 40, 100)
        // (day - 1) % 7 wraps day 8 back to the first rung and day 14 to the last (100).
        val base = ladder[(day - 1) % 7]
        // The floor only applies after the first week, so days 1–4 of later weeks pay 30 instead
        // of 10–25.
        return if (day > 7) maxOf(base, 30) else base
    }

    /** Total points earned across the first [day] consecutive check-ins. */
    fun checkinCumulative(day: Int): Int {
        if (day <= 0) return 0
        var sum = 0
        // Each day's reward is recomputed, so this is linear in day. Day 7 gives
        // 10+15+20+25+30+40+100 = 240.
        for (d in 1..day) sum += checkinReward(d)
        return sum
    }

    /**
     * Pro-rata reward pool share for one participation. Returns 0 when the
     * pool / myContribution / totalContribution is missing or zero.
     */
    fun campaignShare(poolTotal: Double, myContribution: Double, totalContribution: Double): Double {
        if (poolTotal <= 0.0 || myContribution <= 0.0 || totalContribution <= 0.0) return 0.0
        // The cap keeps payout at or below poolTotal even if myContribution exceeds the reported
        // total.
        val ratio = (myContribution / totalContribution).coerceAtMost(1.0)
        return poolTotal * ratio
    }

    /** 0..100% progress. Returns 0 when target ≤ 0. Clamped to [0,100]. */
    fun progressPct(current: Double, target: Double): Int {
        if (target <= 0.0) return 0
        // toInt truncates before clamping: 2 of 3 gives 66, and a negative current gives 0.
        return ((current / target) * 100).toInt().coerceIn(0, 100)
    }

    // ── Referral / invite progression ────────────────────────────────────────

    /** Ascending invite-count thresholds for each referral tier. */
    private val INVITE_TIERS = listOf(
        0 to "青铜", 3 to "白银", 10 to "黄金", 30 to "钻石", 100 to "王者",
    )

    /** Tier reached by [count] completed invites; negative counts are treated as 0. */
    fun inviteTier(count: Int): String {
        val c = count.coerceAtLeast(0)
        var tier = INVITE_TIERS.first().second
        // There is no break and the list is ascending, so the last threshold met wins. Count 12
        // gives the third tier.
        for ((threshold, name) in INVITE_TIERS) if (c >= threshold) tier = name
        return tier
    }

    /** Invites remaining until the next tier, or 0 when already at the top. */
    fun invitesToNextTier(count: Int): Int {
        val c = count.coerceAtLeast(0)
        // Count 5 gives next threshold 10, so 5 remain.
        return INVITE_TIERS.firstOrNull { it.first > c }?.let { it.first - c } ?: 0
    }

    // ── Countdown / achievements / strategy / team / gacha wheel ─────────────

    /**
     * Render a remaining-seconds count as `N天 HH:MM:SS` (days omitted when 0).
     * Negative input clamps to 0.
     */
    fun countdownText(totalSeconds: Long): String {
        val s = if (totalSeconds < 0) 0L else totalSeconds
        // 90061 seconds gives 1 day, 1 h, 1 min, 1 s, i.e. "1天 01:01:01".
        val d = s / 86_400; val h = (s % 86_400) / 3600; val m = (s % 3600) / 60; val sec = s % 60
        val hms = "%02d:%02d:%02d".format(h, m, sec)
        return if (d > 0) "${d}天 $hms" else hms
    }

    /**
     * A milestone is unlocked once [current] has reached [threshold]. A
     * non-positive threshold counts as already unlocked.
     */
    fun achievementUnlocked(current: Long, threshold: Long): Boolean =
        threshold <= 0 || current >= threshold

    /** Map a DCA strategy frequency code to its Chinese label (unknown passes through). */
    fun frequencyLabel(freq: String): String = when (freq.lowercase()) {
        "daily" -> "每日"
        "weekly" -> "每周"
        "monthly" -> "每月"
        "" -> "自定义"
        else -> freq
    }

    /** Average dollars committed per buy: totalInvested / totalTrades, safe for zero trades. */
    fun dcaAvgPerBuy(totalInvested: Double, totalTrades: Int): Double =
        if (totalTrades <= 0) 0.0 else totalInvested / totalTrades

    /**
     * Team-size reward multiplier. Each extra member adds a +0.2× bonus over
     * the base 1× (1 人 → 1.0×, 2 人 → 1.2×, …), capped at 3.0× (11 人+).
     * Non-positive size is treated as a lone leader (1.0×).
     */
    fun teamBonusMultiplier(teamSize: Int): Double {
        // Team size 6 gives 1.0 + 5 × 0.2 = 2.0×.
        val extra = (teamSize.coerceAtLeast(1) - 1) * 0.2
        return (1.0 + extra).coerceAtMost(3.0)
    }

    /**
     * Whether the team has reached its target ([target] members).
     * A non-positive target is treated as already reached.
     */
    fun teamGoalReached(teamTotal: Long, target: Long): Boolean =
        target <= 0 || teamTotal >= target

    /** Collector rank from the number of unlocked artifacts. */
    fun collectorLevel(unlocked: Int): String = when {
        unlocked <= 0 -> "新手"
        unlocked < 3 -> "入门收藏家"
        unlocked < 6 -> "资深收藏家"
        unlocked < 9 -> "大师收藏家"
        else -> "传奇收藏家"
    }

    /**
     * Pick the winning prize index for a spin given per-item [weights] and a
     * uniform random [fraction] in [0,1), by a cumulative-weight walk.
     * Negative weights count as 0; empty/zero weights give index 0, and the
     * fraction is clamped below 1.0.
     */
    fun wheelPrizeIndex(fraction: Double, weights: List<Int>): Int {
        if (weights.isEmpty()) return 0
        val w = weights.map { it.coerceAtLeast(0) }
        val total = w.sum()
        if (total <= 0) return 0
        // Clamping below 1.0 keeps target strictly under total, so some index is always reached
        // inside the loop. With weights [1,3] and fraction 0.5, target is 2.0, acc goes 1 then 4,
        // so the result is index 1.
        val target = fraction.coerceIn(0.0, 0.999999999) * total
        var acc = 0.0
        for (i in w.indices) {
            acc += w[i]
            // The strict < means a zero-weight item never wins, because acc does not grow past
            // target at that item.
            if (target < acc) return i
        }
        return w.lastIndex
    }
}
