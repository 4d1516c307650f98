package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ShareCardActivity : ComponentActivity() {

    /**
     * Intent keys for the four display values; callers must use these exact strings.
     */
    companion object {
        const val EXTRA_HUMAN_ID = "human_id"
        const val EXTRA_SYMBOL = "symbol"
        const val EXTRA_READ = "read"
        const val EXTRA_LEAN = "lean"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every extra falls back to a fixed sample value, so a bare intent still renders a full
        // card.
        val humanId = intent.getStringExtra(EXTRA_HUMAN_ID) ?: "xiaocheng"
        val symbol = intent.getStringExtra(EXTRA_SYMBOL) ?: "BTC"
        val read = intent.getStringExtra(EXTRA_READ)
            ?: "盘口买盘略强、资金费率转正, 我小幅看涨, 但 15 分钟噪音大别重仓。"
        val lean = intent.getStringExtra(EXTRA_LEAN) ?: "up"

        setContent {
            ShareCardScreen(
                humanId = humanId,
                symbol = symbol,
                read = read,
                lean = lean,
                onBack = { finish() },
            )
        }
    }
}
