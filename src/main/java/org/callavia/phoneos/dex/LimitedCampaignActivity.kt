package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 限时活动页。
 * 「冲一波」→ 跳交易室问 AI「这期活动我还能多分多少」。
 */
class LimitedCampaignActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only back finishes this page. Trading returns here, opening the room with a fixed
            // human_id and a preset question.
            LimitedCampaignScreen(
                onBack = { finish() },
                onTrade = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoxia")
                            .putExtra("brief", "这期瓜分活动 我还能多分多少 怎么冲")
                    )
                },
            )
        }
    }
}
