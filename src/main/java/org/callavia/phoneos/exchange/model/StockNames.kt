/*
 * Maps ticker symbols to short display names in Chinese or English, choosing the language from the
 * app's own locale or, when none is set, the device default. Each public lookup goes through
 * getName, which checks the language again on every call, so a locale switch shows up on the next
 * lookup with no reset needed. Pair symbols such as "BTC/USDT" are cut down to their base ticker
 * before the lookup. Labels fall back to the raw input when a ticker has no name.
 */
package org.callavia.phoneos.exchange.model

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

object StockNames {

    /**
     * Chinese names keyed by upper-case ticker. Keys must stay upper-case, because getName
     * uppercases its input before the lookup.
     */
    private val zhNames = mapOf(
        "AAPL" to "苹果", "MSFT" to "微软", "GOOGL" to "谷歌", "GOOG" to "谷歌",
        "AMZN" to "亚马逊", "META" to "Meta", "TSLA" to "特斯拉", "NVDA" to "英伟达",
        "AMD" to "AMD", "INTC" to "英特尔", "NFLX" to "奈飞", "CRM" to "Salesforce",
        "ORCL" to "甲骨文", "ADBE" to "Adobe", "CSCO" to "思科", "AVGO" to "博通",
        "QCOM" to "高通", "TXN" to "德州仪器", "MU" to "美光",
        "SHOP" to "Shopify", "SQ" to "Block", "SNAP" to "Snap",
        "UBER" to "优步", "LYFT" to "Lyft", "COIN" to "Coinbase",
        "PLTR" to "Palantir", "SNOW" to "Snowflake", "NET" to "Cloudflare",
        "DDOG" to "Datadog", "ZS" to "Zscaler", "CRWD" to "CrowdStrike",
        "PANW" to "Palo Alto", "ABNB" to "爱彼迎", "SPOT" to "Spotify",
        "PINS" to "Pinterest", "TWLO" to "Twilio", "ROKU" to "Roku",
        "HOOD" to "Robinhood", "RBLX" to "Roblox", "U" to "Unity",
        "PATH" to "UiPath", "MARA" to "Marathon", "RIOT" to "Riot Platforms",
        "MSTR" to "MicroStrategy",
        "JPM" to "摩根大通", "BAC" to "美国银行", "WFC" to "富国银行",
        "GS" to "高盛", "MS" to "摩根士丹利", "V" to "Visa",
        "MA" to "万事达", "PYPL" to "PayPal", "AXP" to "美国运通",
        "BRK" to "伯克希尔", "C" to "花旗",
        "WMT" to "沃尔玛", "HD" to "家得宝", "MCD" to "麦当劳",
        "SBUX" to "星巴克", "NKE" to "耐克", "DIS" to "迪士尼",
        "KO" to "可口可乐", "PEP" to "百事", "PG" to "宝洁",
        "COST" to "好市多", "TGT" to "塔吉特", "LOW" to "Lowe's",
        "JNJ" to "强生", "UNH" to "联合健康", "PFE" to "辉瑞",
        "ABBV" to "艾伯维", "MRK" to "默沙东", "LLY" to "礼来",
        "TMO" to "赛默飞", "BMY" to "百时美", "MRNA" to "Moderna",
        "XOM" to "埃克森", "CVX" to "雪佛龙",
        "BA" to "波音", "CAT" to "卡特彼勒", "UPS" to "UPS",
        "FDX" to "联邦快递", "HON" to "霍尼韦尔", "GE" to "通用电气",
        "MMM" to "3M", "DE" to "迪尔", "LMT" to "洛马",
        "RTX" to "雷神",
        "BTC" to "比特币", "ETH" to "以太坊", "SOL" to "Solana",
        "BNB" to "币安币", "XRP" to "瑞波", "ADA" to "卡尔达诺",
        "DOGE" to "狗狗币", "DOT" to "波卡", "AVAX" to "Avalanche",
        "LINK" to "Chainlink", "MATIC" to "Polygon", "UNI" to "Uniswap",
        "AAVE" to "Aave", "ATOM" to "Cosmos", "FIL" to "Filecoin",
        "LTC" to "莱特币",
        "GMYD" to "金元", "TCO" to "TCO", "RED" to "RED", "KGEN" to "KGEN",
        "USDT" to "泰达币", "SHKD" to "SHKD", "SCNH" to "SCNH"
    )

    /**
     * English names, looked up the same way. A ticker missing here returns null in English even if
     * the Chinese map has it.
     */
    private val enNames = mapOf(
        "AAPL" to "Apple", "MSFT" to "Microsoft", "GOOGL" to "Google", "GOOG" to "Google",
        "AMZN" to "Amazon", "META" to "Meta", "TSLA" to "Tesla", "NVDA" to "NVIDIA",
        "AMD" to "AMD", "INTC" to "Intel", "NFLX" to "Netflix", "CRM" to "Salesforce",
        "ORCL" to "Oracle", "ADBE" to "Adobe", "CSCO" to "Cisco", "AVGO" to "Broadcom",
        "QCOM" to "Qualcomm", "TXN" to "TI", "MU" to "Micron",
        "SHOP" to "Shopify", "SQ" to "Block", "SNAP" to "Snap",
        "UBER" to "Uber", "LYFT" to "Lyft", "COIN" to "Coinbase",
        "PLTR" to "Palantir", "SNOW" to "Snowflake", "NET" to "Cloudflare",
        "DDOG" to "Datadog", "ZS" to "Zscaler", "CRWD" to "CrowdStrike",
        "PANW" to "Palo Alto", "ABNB" to "Airbnb", "SPOT" to "Spotify",
        "PINS" to "Pinterest", "TWLO" to "Twilio", "ROKU" to "Roku",
        "HOOD" to "Robinhood", "RBLX" to "Roblox", "U" to "Unity",
        "PATH" to "UiPath", "MARA" to "Marathon", "RIOT" to "Riot Platforms",
        "MSTR" to "MicroStrategy",
        "JPM" to "JPMorgan", "BAC" to "BofA", "WFC" to "Wells Fargo",
        "GS" to "Goldman", "MS" to "Morgan Stanley", "V" to "Visa",
        "MA" to "Mastercard", "PYPL" to "PayPal", "AXP" to "AmEx",
        "BRK" to "Berkshire", "C" to "Citigroup",
        "WMT" to "Walmart", "HD" to "Home Depot", "MCD" to "McDonald's",
        "SBUX" to "Starbucks", "NKE" to "Nike", "DIS" to "Disney",
        "KO" to "Coca-Cola", "PEP" to "PepsiCo", "PG" to "P&G",
        "COST" to "Costco", "TGT" to "Target", "LOW" to "Lowe's",
        "JNJ" to "J&J", "UNH" to "UnitedHealth", "PFE" to "Pfizer",
        "ABBV" to "AbbVie", "MRK" to "Merck", "LLY" to "Eli Lilly",
        "TMO" to "Thermo Fisher", "BMY" to "BMS", "MRNA" to "Moderna",
        "XOM" to "Exxon", "CVX" to "Chevron",
        "BA" to "Boeing", "CAT" to "Caterpillar", "UPS" to "UPS",
        "FDX" to "FedEx", "HON" to "Honeywell", "GE" to "GE",
        "MMM" to "3M", "DE" to "Deere", "LMT" to "Lockheed Martin",
        "RTX" to "RTX",
        "BTC" to "Bitcoin", "ETH" to "Ethereum", "SOL" to "Solana",
        "BNB" to "BNB", "XRP" to "XRP", "ADA" to "Cardano",
        "DOGE" to "Dogecoin", "DOT" to "Polkadot", "AVAX" to "Avalanche",
        "LINK" to "Chainlink", "MATIC" to "Polygon", "UNI" to "Uniswap",
        "AAVE" to "Aave", "ATOM" to "Cosmos", "FIL" to "Filecoin",
        "LTC" to "Litecoin",
        "GMYD" to "GMYD", "TCO" to "TCO", "RED" to "RED", "KGEN" to "KGEN",
        "USDT" to "USDT", "SHKD" to "SHKD", "SCNH" to "SCNH"
    )

    /**
     * Decides the language on each call. A regional tag such as zh-TW still counts, because only
     * the language part is compared.
     */
    private fun isZh(): Boolean {
        val locales = AppCompatDelegate.getApplicationLocales()
        // A locale set for the app through AppCompatDelegate wins. The device default is used only
        // when that list is empty.
        val lang = if (!locales.isEmpty) {
            // A null first entry leaves lang null, which compares false and selects English.
            locales[0]?.language
        } else {
            Locale.getDefault().language
        }
        return lang == "zh"
    }

    /**
     * Normalizes the input before the lookup, so " aapl" becomes "AAPL" and returns "Apple" in
     * English. Unknown tickers give null.
     */
    fun getName(ticker: String): String? =
        (if (isZh()) zhNames else enNames)[ticker.uppercase().trim()]

    fun getDisplayLabel(ticker: String): String {
        // The ticker is printed with the casing it came in, so "aapl" gives "Apple aapl". An
        // unknown ticker comes back unchanged.
        val name = getName(ticker) ?: return ticker
        return "$name $ticker"
    }

    /**
     * Takes the part before the first "/" or "-", so "BTC/USDT" gives "BTC" and "ETH-USD" gives
     * "ETH". A symbol with neither separator is returned trimmed.
     */
    fun getBaseFromPair(symbol: String): String =
        symbol.split("/", "-").firstOrNull()?.trim() ?: symbol

    fun getPairDisplay(symbol: String): String {
        val base = getBaseFromPair(symbol)
        // The base's casing need not match, because getName uppercases it. For example, "btc/usdt"
        // in English gives "Bitcoin btc/usdt", and an unknown base returns the symbol as is.
        val name = getName(base) ?: return symbol
        return "$name $symbol"
    }

    /**
     * Returns the same result as getName, including the locale check and null for unknown tickers.
     */
    fun getCompanyName(ticker: String): String? = getName(ticker)
}
