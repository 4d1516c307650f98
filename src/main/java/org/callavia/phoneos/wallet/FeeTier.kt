/*
 * One fee option: a speed tier with its display label, seconds until arrival, and cost in US
 * dollars.
 */
package org.callavia.phoneos.wallet

/** 单档手续费: 档位、预计到账秒数、折合美元。 */
data class FeeTier(val tier: Tier, val etaSeconds: Int, val usd: Double) {
    enum class Tier(val display: String) {
        SLOW("慢速"),
        STANDARD("标准"),
        FAST("快速"),
    }
}
