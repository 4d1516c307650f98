package org.callavia.phoneos.wallet.nft

/** NFT 单品信息 — 包含状态 */
data class NftItem(
    val id: Int,
    val image: String,
    val title: String,
    val subtitle: String,
    val albumName: String,
    val chainTokenId: String,
    val price: String,
    val status: String,
    val statusText: String
)
