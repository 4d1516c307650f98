package org.callavia.phoneos.explorer

/**
 * # TokenBalance.kt — 代币余额数据类
 *
 * 一个账户所持有的某种代币的余额信息，作为 UI 层可直接使用的数据载体。
 *
 * @property symbol 代币符号（如 "ETH", "USDT", "LINK"）
 * @property name 代币全名（如 "Ethereum", "Tether USD"）
 * @property balance 可读格式的余额字符串
 * @property contractAddress 代币的合约地址
 */
data class TokenBalance(
    val symbol: String,
    val name: String,
    val balance: String,
    val contractAddress: String
)
