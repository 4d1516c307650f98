package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 语音交易。生成的交易 brief 带入交易房间，不由语音直接执行。
 */
class VoiceTradeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VoiceTradeScreen(
                onBack = { finish() },
                onEnterRoom = { brief ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, "xiaocheng")
                            .putExtra(TradingRoomActivity.EXTRA_BRIEF, brief)
                    )
                }
            )
        }
    }
}
