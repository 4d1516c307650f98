package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 给他人转账。可从这里跟随进入对方的交易房间。
 */
class TransferActivity : ComponentActivity() {
    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_GUARANTEE = "guarantee"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a name extra, the screen shows a generic placeholder label.
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME) ?: "对方"
        // Guarantee starts off unless the caller passes true.
        val defaultGuarantee = intent.getBooleanExtra(EXTRA_GUARANTEE, false)
        setContent {
            TransferScreen(
                peerName = peerName,
                defaultGuarantee = defaultGuarantee,
                onBack = { finish() },
                onFollow = { humanId ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, humanId)
                    )
                }
            )
        }
    }
}
