package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class PredictionRoomActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Back simply finishes this activity. Trade starts a new one without finishing this,
            // so returning from trading lands here again; extra keys must match the receiver's.
            PredictionRoomScreen(
                onBack = { finish() },
                // Opens the trading room for the chosen human, passing the brief along.
                onTrade = { humanId, brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                },
            )
        }
    }
}
