package org.callavia.phoneos.wallet.nft

/** NFT 分组信息 */
data class NftGroup(
    val id: Int,
    val name: String,
    val chainName: String,
    val image: String,
    val myGoodsNum: Int
)
