package org.callavia.phoneos.wallet

import android.util.Log
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asset + fiat price lookup against the sync gateway (`/api/v1/price` and
 * `/api/v1/price/currencies`).
 *
 * Never throws: on any failure `fetchPrices` returns an empty result (no
 * prices) and `fetchCurrencies` returns a static fallback list.
 *
 * The OkHttp instance is derived from the injected shared base client.
 */
@Singleton
class PriceApiService @Inject constructor(
    private val baseHttpClient: OkHttpClient,
) {
    /**
     * trimEnd leaves exactly one slash before a path that starts with '/'.
     */
    private fun gatewayUrl(path: String): String =
        "https://gateway.wallet.example/".trimEnd('/') + path

    /**
     * Built per call from the shared base client, with these timeouts overriding the base ones.
     */
    private fun client(): OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * A single asset price as returned by the gateway.
     *
     * @property value price in the requested fiat currency; null when
     *  absent or unparsable.
     * @property usd price in USD; null when absent or unparsable.
     * @property source source id reported by the gateway; `unknown` when
     *  absent.
     */
    data class AssetPrice(
        val value: BigDecimal?,
        val usd: BigDecimal?,
        val source: String,
    )

    /**
     * Result of a price lookup for a set of assets in one fiat currency:
     * resolved `currency`, optional FX rate and its `fxSource` tag, and
     * per-symbol [AssetPrice] entries.
     */
    data class PriceResult(
        val currency: String,
        val fxRate: BigDecimal?,
        val fxSource: String,
        val prices: Map<String, AssetPrice>,
    ) {
        /** Looks up the price (in [currency]) for a symbol (case-insensitive). */
        fun valueOf(symbol: String): BigDecimal? = prices[symbol.uppercase()]?.value

        /** Looks up the USD price for a symbol (case-insensitive). */
        fun usdOf(symbol: String): BigDecimal? = prices[symbol.uppercase()]?.usd

        companion object {
            /** Empty result with no prices and an unknown FX source. */
            fun empty(currency: String): PriceResult = PriceResult(
                currency = currency.uppercase(),
                fxRate = null,
                fxSource = "unknown",
                prices = emptyMap(),
            )
        }
    }

    /**
     * Fetches prices for [assets] in fiat [currency].
     *
     * Symbols are trimmed, uppercased, de-duplicated and capped at
     * [MAX_ASSETS]; an empty asset list returns an empty result without a
     * round-trip. Never throws — any network / parse / non-2xx error returns
     * an empty [PriceResult] (all lookups null).
     */
    suspend fun fetchPrices(
        assets: Collection<String>,
        currency: String = DEFAULT_CURRENCY,
    ): PriceResult = withContext(Dispatchers.IO) {
        // A blank currency falls back to USD.
        val fiat = currency.ifBlank { DEFAULT_CURRENCY }.uppercase()
        // Distinct runs before take, so the cap counts unique symbols. For example, [" btc",
        // "BTC", "", "eth"] becomes [BTC, ETH].
        val symbols = assets
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_ASSETS)
        // No request is made when nothing remains to price.
        if (symbols.isEmpty()) return@withContext PriceResult.empty(fiat)

        try {
            val joined = symbols.joinToString(",")
            val request = Request.Builder()
                .url(gatewayUrl("/api/v1/price?assets=$joined&currency=$fiat"))
                .get()
                .build()
            // use closes the response on every path, including the early returns inside it.
            client().newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrBlank()) {
                    Log.w(TAG, "fetchPrices non-2xx or empty: code=${response.code}")
                    return@withContext PriceResult.empty(fiat)
                }
                // A malformed body throws here and is turned into an empty result by the catch
                // below.
                return@withContext parsePriceResult(JSONObject(body), fiat)
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "fetchPrices failed: ${e::class.simpleName}")
            PriceResult.empty(fiat)
        }
    }

    private fun parsePriceResult(json: JSONObject, fallbackCurrency: String): PriceResult {
        // The currency the gateway reports takes precedence over the requested one.
        val resolvedCurrency = json.optString("currency", fallbackCurrency).uppercase()

        val fxObj = json.optJSONObject("fx")
        // A missing fx object gives a null rate and an unknown source; an unparsable rate gives
        // null.
        val fxRate = fxObj?.optString("rate")?.toBigDecimalOrNull()
        val fxSource = fxObj?.optString("source", "unknown") ?: "unknown"

        val pricesObj = json.optJSONObject("prices")
        // Keeps the gateway's key order. Keys are uppercased so the uppercased lookups in valueOf
        // and usdOf match; if two keys differ only in case, the later one wins.
        val prices = LinkedHashMap<String, AssetPrice>()
        if (pricesObj != null) {
            val upstreamKeys = pricesObj.keys()
            while (upstreamKeys.hasNext()) {
                val symbol = upstreamKeys.next()
                // Entries that are not JSON objects are skipped rather than failing the whole
                // result.
                val priceObj = pricesObj.optJSONObject(symbol) ?: continue
                // Values are parsed from their string form, so both JSON strings and numbers are
                // accepted. An explicit JSON null, a missing key or unparsable text each yields
                // null.
                prices[symbol.uppercase()] = AssetPrice(
                    value = if (priceObj.isNull("value")) null
                    else priceObj.optString("value").toBigDecimalOrNull(),
                    usd = if (priceObj.isNull("usd")) null
                    else priceObj.optString("usd").toBigDecimalOrNull(),
                    source = priceObj.optString("source", "unknown"),
                )
            }
        }

        return PriceResult(
            currency = resolvedCurrency,
            fxRate = fxRate,
            fxSource = fxSource,
            prices = prices,
        )
    }

    /**
     * Fetches the list of currencies supported by the gateway.
     *
     * Returns a static fallback list when the gateway is unreachable, the
     * response is malformed, or it lists no currencies.
     */
    suspend fun fetchCurrencies(): List<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(gatewayUrl("/api/v1/price/currencies"))
                .get()
                .build()
            client().newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrBlank()) {
                    return@withContext FALLBACK_CURRENCIES
                }
                val array = JSONObject(body).optJSONArray("currencies")
                    ?: return@withContext FALLBACK_CURRENCIES
                (0 until array.length())
                    .map { array.optString(it, "").uppercase() }
                    .filter { it.isNotEmpty() }
                    .ifEmpty { FALLBACK_CURRENCIES }
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchCurrencies failed: ${e::class.simpleName}")
            FALLBACK_CURRENCIES
        }
    }

    companion object {
        private const val TAG = "PriceApiService"
        internal const val DEFAULT_CURRENCY = "USD"
        private const val MAX_ASSETS = 100

        /** Used if the gateway is unreachable or returns no currencies. */
        val FALLBACK_CURRENCIES = listOf(
            "USD", "CNY", "EUR", "JPY", "GBP", "HKD",
            "KRW", "SGD", "AUD", "CAD", "RUB", "INR",
        )
    }
}
