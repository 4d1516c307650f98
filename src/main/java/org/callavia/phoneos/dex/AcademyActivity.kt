package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 数字学院页 —— 纯 Compose。选讲师即进 TradingRoom，附上课程 brief。
 */
class AcademyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // finish() is not called, so this page stays on the back stack and Back from the
            // trading room returns here.
            AcademyScreen(
                onBack = { finish() },
                onBook = { teacherId, title ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", teacherId)
                        .putExtra("brief", "讲一课: $title"))
                },
            )
        }
    }
}
