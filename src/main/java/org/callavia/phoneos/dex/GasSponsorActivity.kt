package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GasSponsorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Back closes this screen. Ask opens the trading room with a fixed human_id and brief,
            // so the room always starts on gas.
            GasSponsorScreen(
                onBack = { finish() },
                onAsk = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "zhangsan")
                            .putExtra("brief", "gas 是什么 + 为什么我能先帮你垫")
                    )
                }
            )
        }
    }
}
