package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GuardianCenterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen supplies both human_id and brief, so the chosen guardian decides who the
            // room opens with. Neither value is checked here.
            GuardianCenterScreen(
                onBack = { finish() },
                onAsk = { humanId, brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                }
            )
        }
    }
}
