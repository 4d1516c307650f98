/*
 * Holds one P2P advertisement, with derived display strings for its success rate and payment
 * method.
 */
package org.callavia.phoneos.exchange.model

/** P2P 广告 */
data class P2POffer(
    val id: String = "",
    val userId: Long = 0,
    val coinName: String = "",
    val priceCoin: String = "",
    val price: Double = 0.0,
    val availableAmount: Double = 0.0,
    val amount: Double = 0.0,
    val tradeMin: Double = 0.0,
    val tradeMax: Double = 0.0,
    val payType: Int = 0,
    val payTypeName: String = "",
    val vendorNick: String = "",
    val transCount: Int = 0,
    val transSuccessScale: Double = 0.0,
    val orderStatus: Int = 0
) {
    /**
     * Scales the stored fraction to a percent with one decimal, e.g. 0.987 gives "98.7%".
     */
    val completionPercent: String get() = "%.1f%%".format(transSuccessScale * 100)
    val payMethodDisplay: String
        get() {
            // Checked on every read, so the label follows the locale in effect at that moment.
            val isZh = isAppLocaleZh()
            // Codes not listed here fall back to payTypeName, and SWIFT reads the same in both
            // languages.
            return when (payType) {
                1 -> if (isZh) "支付宝" else "Alipay"
                2 -> if (isZh) "微信" else "WeChat"
                3 -> if (isZh) "银行卡" else "Bank"
                8 -> if (isZh) "数字人民币" else "e-CNY"
                7 -> "SWIFT"
                else -> payTypeName
            }
        }
}
