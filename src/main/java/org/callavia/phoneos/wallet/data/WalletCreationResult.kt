package org.callavia.phoneos.wallet.data

/**
 * 钱包创建结果
 *
 * @param address 钱包地址
 * @param mnemonic 助记词字符串，调用方须妥善保管
 */
data class WalletCreationResult(val address: String, val mnemonic: String)
