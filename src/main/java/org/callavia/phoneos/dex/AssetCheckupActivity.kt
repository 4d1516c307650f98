package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@AndroidEntryPoint
class AssetCheckupActivity : ComponentActivity() {

    @Inject lateinit var exchangeRepo: ExchangeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Null means the fetch has not finished yet; an empty list means it finished with
            // nothing to show.
            var holdings by remember { mutableStateOf<List<RealHolding>?>(null) }
            var totalUsdt by remember { mutableStateOf(0.0) }
            var loggedOut by remember { mutableStateOf(false) }
            // -1 means the count is unknown. It stays -1 if the order fetch fails or returns no
            // result.
            var openOrders by remember { mutableStateOf(-1) }
            LaunchedEffect(Unit) {
                // A failure in authentication or in the asset call becomes null here, and null is
                // shown as logged out.
                val assets = runCatching { exchangeRepo.ensureAuthenticated(); exchangeRepo.getUserAssets().getOrNull() }.getOrNull()
                if (assets != null) {
                    // Zero balances are dropped, and the largest USDT value comes first.
                    val real = assets.filter { it.totalBalance > 0.0 }
                        .map { RealHolding(it.coinName, it.totalBalance, it.usdtValue) }
                        .sortedByDescending { it.usdt }
                    totalUsdt = real.sumOf { it.usdt }
                    holdings = real
                } else { loggedOut = true; holdings = emptyList() }
                // This runs even after a logged-out result, so the count can still fill in.
                val orders = runCatching { exchangeRepo.getOpenOrders().getOrNull() }.getOrNull()
                if (orders != null) openOrders = orders.size
            }
            AssetCheckupScreen(
                holdings, totalUsdt, loggedOut,
                openOrders,
                { finish() },
                { brief -> startActivity(Intent(this, TradingRoomActivity::class.java).putExtra("human_id", "sample_user").putExtra("brief", brief)) },
            )
        }
    }
}
