/*
 * Holds the account screen's state in one immutable value: user and invite info, a paged asset
 * list, asset and fiat totals, announcements with a detail cache keyed by id, and loading, error
 * and login flags. Every property is a val, so a change means building a new instance, for example
 * with copy().
 */
package org.callavia.phoneos.exchange.ui.account

import org.callavia.phoneos.exchange.model.Announcement
import org.callavia.phoneos.exchange.model.InviteInfoData
import org.callavia.phoneos.exchange.model.UserAsset
import org.callavia.phoneos.exchange.model.UserInfo

/**
 * Every property has a default, so AccountDetailState() is logged out and idle, with empty lists
 * and no cached details; usdCnhRate (6.76) and assetsPageSize (10) are its only non-zero numbers.
 */
data class AccountDetailState(
    val userInfo: UserInfo? = null,
    val inviteInfo: InviteInfoData? = null,
    // 资产列表
    val assets: List<UserAsset> = emptyList(),
    val totalUsdValue: Double = 0.0,
    // ---- 资产统计 ----
    val assetStatLoaded: Boolean = false,
    val assetTotalOz: Double = 0.0,
    val assetCnyTotal: Double = 0.0,
    val fiatAssets: List<UserAsset> = emptyList(),
    val fiatTotalOz: Double = 0.0,
    val fiatCnyTotal: Double = 0.0,
    val usdCnhRate: Double = 6.76,             // 离岸汇率（USD→CNH）
    val ozPriceUsd: Double = 0.0,              // 每盎司价格（USD/oz）
    val announcements: List<Announcement> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false,
    val assetsPageSize: Int = 10,
    val assetsHasMore: Boolean = false,
    val assetsLoadingMore: Boolean = false,
    val isLoadingFiat: Boolean = false,
    // 公告详情缓存：id -> Announcement
    val newsDetails: Map<Long, Announcement> = emptyMap(),
    // 当前正在加载详情的公告 id，为空表示无
    val loadingNewsId: Long? = null
)
