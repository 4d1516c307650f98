package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SummonPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SummonPickerScreen(
                onSummon = { humanId ->
                    val intent = Intent(this, TradingRoomActivity::class.java)
                    intent.putExtra("human_id", humanId)
                    startActivity(intent)
                    finish()
                },
                onBack = { finish() },
            )
        }
    }
}
