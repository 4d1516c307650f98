package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GovernanceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only the brief varies per tap; human_id stays fixed. Keep the extra keys identical
            // to the other launchers of TradingRoomActivity.
            GovernanceScreen(
                onBack = { finish() },
                onAsk = { brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", "lisi")
                        .putExtra("brief", brief))
                }
            )
        }
    }
}
