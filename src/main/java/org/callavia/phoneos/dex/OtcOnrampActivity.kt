package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** OTC 法币通道；咨询时带上简报进入交易室。 */
class OtcOnrampActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Each ask starts a fresh trading room with the same fixed human_id plus the screen's
            // brief; this activity stays on the back stack.
            OtcOnrampScreen(
                onBack = { finish() },
                onAsk = { brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", "xiaoxia").putExtra("brief", brief))
                },
            )
        }
    }
}
