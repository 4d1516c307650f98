package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.callavia.phoneos.dex.data.ProbeDexMockData

/**
 * Vault 详情。找不到指定的 vault 时显示第一个。
 */
class VaultDetailActivity : ComponentActivity() {
    companion object {
        const val EXTRA_VAULT_ID = "vault_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vaultId = intent.getStringExtra(EXTRA_VAULT_ID)
        // A null or unknown ID matches nothing and falls back to the first vault. first() throws
        // if the vault list is empty.
        val vault = ProbeDexMockData.vaults.firstOrNull { it.id == vaultId }
            ?: ProbeDexMockData.vaults.first()
        setContent {
            VaultDetailScreen(
                vault = vault,
                onBack = { finish() },
                onEnterRoom = { humanId, brief ->
                    startActivity(
                        android.content.Intent(this, TradingRoomActivity::class.java)
                            .putExtra(TradingRoomActivity.EXTRA_HUMAN_ID, humanId)
                            .putExtra(TradingRoomActivity.EXTRA_BRIEF, brief)
                    )
                }
            )
        }
    }
}
