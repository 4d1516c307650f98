package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class EarnActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Opening an agent starts TradingRoomActivity, passing humanId and brief as the
            // "human_id" and "brief" extras.
            EarnScreen(
                onBack = { finish() },
                onOpenAgent = { humanId, brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", humanId).putExtra("brief", brief))
                },
            )
        }
    }
}
