/*
 * Loads and caches the account panel's data (invite and reward info, user info, paged crypto
 * assets with holding statistics and exchange rate, fiat assets, announcements and their details)
 * and publishes all of it through one immutable state flow. Each public load method checks a
 * loaded flag plus the data already in state, so repeated calls are skipped unless force is true.
 * Each then launches a coroutine in viewModelScope and applies copy-based updates to the shared
 * state. loadAssets calls loadFiatAssets after it succeeds. Announcement details are stored in a
 * map keyed by id, so each one is fetched once.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.Announcement
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * 账户详情面板的数据层
 *
 * 包含：邀请与奖励、用户资产列表、法币资产、持币统计、USD/CNH 汇率、公告列表与资讯详情
 */
@HiltViewModel
class AccountDetailViewModel @Inject constructor(
    private val repository: ExchangeRepository,
    private val authManager: AuthManager
) : ViewModel() {

    /**
     * Single source of truth: every update goes through copy(), so collectors always see a whole
     * consistent snapshot.
     */
    private val _state = MutableStateFlow(AccountDetailState())
    val state: StateFlow<AccountDetailState> = _state.asStateFlow()

    /**
     * The loaded flags are set only after a successful fetch, except loadedFiat, and are used
     * together with a non-empty or non-null state check to decide whether a non-forced call can be
     * skipped.
     */
    private var loadedInvite = false
    private var loadedRewards = false
    private var loadedAssets = false
    private var loadedFiat = false
    private var loadedNews = false

    /** 加载邀请数据 (InviteInfo + UserInfo) */
    fun loadInvite(force: Boolean = false) {
        // loadInvite and loadRewards both fill inviteInfo but keep separate flags, so whichever
        // runs first does not stop the other from fetching once.
        if (!force && loadedInvite && _state.value.inviteInfo != null) return
        viewModelScope.launch {
            // The spinner is shown only when there is no data yet, so a forced reload keeps the
            // old invite data on screen without a loading indicator.
            if (_state.value.inviteInfo == null) {
                _state.update { it.copy(isLoading = true) }
            }
            // 同时获取用户信息
            repository.getUserInfo().onSuccess { userInfo ->
                _state.update { it.copy(userInfo = userInfo) }
            }
            // The user info request finishes before this one starts; its failure is not reported
            // and leaves userInfo unchanged.
            repository.getInviteInfo().onSuccess { info ->
                loadedInvite = true
                _state.update { it.copy(isLoading = false, inviteInfo = info) }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = "邀请数据加载失败: ${e.message}") }
            }
        }
    }

    /** 加载奖励数据 (InviteInfo) */
    fun loadRewards(force: Boolean = false) {
        if (!force && loadedRewards && _state.value.inviteInfo != null) return
        viewModelScope.launch {
            if (_state.value.inviteInfo == null) {
                _state.update { it.copy(isLoading = true) }
            }
            repository.getInviteInfo().onSuccess { info ->
                loadedRewards = true
                _state.update { it.copy(isLoading = false, inviteInfo = info) }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = "奖励数据加载失败") }
            }
        }
    }

    /** 加载资产列表 + 持币统计 + 汇率 */
    fun loadAssets(force: Boolean = false) {
        // An empty asset list never counts as loaded, so an account with no assets is refetched on
        // every call.
        if (!force && loadedAssets && _state.value.assets.isNotEmpty()) return
        viewModelScope.launch {
            // 始终更新登录状态
            _state.update { it.copy(isLoggedIn = authManager.isAuthenticated()) }

            // First load uses the full-screen isLoading, while a forced reload over existing data
            // uses isRefreshing instead.
            val isFirst = _state.value.assets.isEmpty()
            if (isFirst) {
                _state.update { it.copy(isLoading = true) }
            } else if (force) {
                // 已有数据且强制重新加载: 显示刷新状态
                _state.update { it.copy(isRefreshing = true) }
            }

            // 并行获取: 持币统计 + USD/CNH 汇率 + 资产列表
            val assetsPageSize = _state.value.assetsPageSize
            // These three requests start at once; the statistics and rate are only awaited after
            // the asset list succeeds.
            val statDeferred = async { repository.getAssetStat() }
            val rateDeferred = async { repository.getUsdCnhRate() }
            val assetsDeferred = async { repository.getUserAssetsPaged(assetsPageSize) }

            assetsDeferred.await().onSuccess { (assets, hasMore) ->
                loadedAssets = true
                // The total covers only the assets fetched so far, so it grows as loadMoreAssets
                // enlarges the page.
                val dustTotal = assets.sumOf { it.usdtValue }

                // 持币统计 (API 返回字符串，需手动转 Double)
                val stat = statDeferred.await()
                val statLoaded = stat != null
                // Missing statistics or unparseable strings become 0.0. assetStatLoaded records
                // whether statistics arrived, so a real zero can be told apart from no data.
                val usdtBalance = stat?.assetTotal?.toDoubleOrNull() ?: 0.0
                val cnyBalance = stat?.assetCnyTotal?.toDoubleOrNull() ?: 0.0
                val fiatUsdtBalance = stat?.fiatTotal?.toDoubleOrNull() ?: 0.0
                val fiatCnyBalance = stat?.fiatCnyTotal?.toDoubleOrNull() ?: 0.0

                // USD/CNH 汇率，无效时使用默认值
                val usdCnhRate = rateDeferred.await().let { if (it > 0) it else 6.76 }

                // 从资产列表提取 OZ 价格
                val ozAsset = assets.find { it.coinName.equals("OZ", ignoreCase = true) }
                // The price is value divided by quantity, e.g. 10 USDT over 4 available gives 2.5;
                // a zero quantity or value gives 0.0 and avoids dividing by zero.
                val ozUsdtPrice = ozAsset?.takeIf { it.available > 0 && it.usdtValue > 0 }
                    ?.let { it.usdtValue / it.available } ?: 0.0

                _state.update { s ->
                    s.copy(
                        isLoading = false,
                        isRefreshing = false,
                        assets = assets,
                        totalUsdValue = dustTotal,
                        assetStatLoaded = statLoaded,
                        assetTotalOz = usdtBalance,
                        assetCnyTotal = cnyBalance,
                        fiatTotalOz = fiatUsdtBalance,
                        fiatCnyTotal = fiatCnyBalance,
                        usdCnhRate = usdCnhRate,
                        ozPriceUsd = ozUsdtPrice,
                        assetsHasMore = hasMore
                    )
                }

                // 串行加载法币余额
                loadFiatAssets(force)
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, isRefreshing = false, error = "资产加载失败") }
            }
        }
    }

    /** 加载法币资产 */
    fun loadFiatAssets(force: Boolean = false) {
        // A failed fetch stores an empty list, so a later non-forced call retries even though
        // loadedFiat is set.
        if (!force && loadedFiat && _state.value.fiatAssets.isNotEmpty()) return
        // Skips the call while an earlier fiat request is still in flight.
        if (_state.value.isLoadingFiat) return
        viewModelScope.launch {
            _state.update { it.copy(isLoadingFiat = true) }
            val result = repository.getFiatUserAssets()
            val fiatAssets = result.getOrNull() ?: emptyList()
            loadedFiat = true
            _state.update { s ->
                s.copy(isLoadingFiat = false, fiatAssets = fiatAssets)
            }
        }
    }

    /** 加载更多资产 */
    fun loadMoreAssets() {
        // The snapshot taken here is the basis for newSize, and the guard stops overlapping
        // load-more calls.
        val current = _state.value
        if (!current.assetsHasMore || current.assetsLoadingMore) return
        viewModelScope.launch {
            _state.update { it.copy(assetsLoadingMore = true) }
            // Paging works by asking again for a larger first page and replacing the list, e.g.
            // size 20 becomes 30.
            val newSize = current.assetsPageSize + 10
            repository.getUserAssetsPaged(newSize).onSuccess { (assets, hasMore) ->
                val dustTotal = assets.sumOf { it.usdtValue }
                _state.update { s ->
                    s.copy(
                        assetsLoadingMore = false,
                        assets = assets,
                        totalUsdValue = dustTotal,
                        assetsPageSize = newSize,
                        assetsHasMore = hasMore
                    )
                }
            }.onFailure {
                // assetsPageSize is left unchanged on failure, so a retry asks for the same size
                // again.
                _state.update { it.copy(assetsLoadingMore = false) }
            }
        }
    }

    /** 加载公告列表 */
    fun loadNews(force: Boolean = false) {
        // As with assets, an empty announcement list is refetched on every call.
        if (!force && loadedNews && _state.value.announcements.isNotEmpty()) return
        viewModelScope.launch {
            if (_state.value.announcements.isEmpty()) {
                _state.update { it.copy(isLoading = true) }
            }
            // Only the first page of up to 30 items is fetched.
            repository.getAnnouncements(1, 30).onSuccess { response ->
                loadedNews = true
                // 非 Map 的条目跳过
                val items = (response as List<*>).mapNotNull { item ->
                    val map = item as? Map<*, *> ?: return@mapNotNull null
                    // Entries without a numeric id get 0, and loadNewsDetail ignores ids that are
                    // not positive, so those entries cannot load a detail.
                    Announcement(
                        id = (map["id"] as? Number)?.toLong() ?: 0L,
                        title = map["title"] as? String,
                        content = map["content"] as? String,
                        createTime = (map["createTime"] as? Number)?.toLong() ?: 0L,
                        type = (map["type"] as? Number)?.toInt()
                    )
                }
                _state.update { it.copy(isLoading = false, announcements = items) }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = "公告加载失败") }
            }
        }
    }

    /** 加载新闻详情 */
    fun loadNewsDetail(id: Long, force: Boolean = false) {
        // Details are cached per id, so a non-forced call for a cached id does nothing.
        if (id <= 0) return
        if (!force && _state.value.newsDetails.containsKey(id)) return
        viewModelScope.launch {
            // Only one id is tracked at a time, so a second detail request replaces the first
            // one's marker.
            _state.update { it.copy(loadingNewsId = id) }
            repository.getAnnouncementById(id).onSuccess { map ->
                val ann = Announcement(
                    id = (map["id"] as? Number)?.toLong() ?: id,
                    title = map["title"] as? String,
                    content = map["content"] as? String,
                    createTime = (map["createTime"] as? Number)?.toLong()
                        ?: parseDateString(map["createTime"] as? String),
                    type = (map["type"] as? Number)?.toInt(),
                    showType = (map["showType"] as? Number)?.toInt(),
                    infoType = (map["infoType"] as? Number)?.toInt(),
                    description = map["description"] as? String,
                    author = map["author"] as? String,
                    img = map["img"] as? String,
                    organization = map["organization"] as? String,
                    linkUrl = map["linkUrl"] as? String,
                    remark = map["remark"] as? String
                )
                // The entry is stored under the requested id even if the response carries a
                // different id.
                _state.update { it.copy(
                    loadingNewsId = null,
                    newsDetails = it.newsDetails + (id to ann)
                ) }
            }.onFailure {
                // On failure nothing is cached, so the next call for this id tries again.
                _state.update { it.copy(loadingNewsId = null, error = "资讯详情加载失败") }
            }
        }
    }

    /** 获取当前用户 ID */
    fun userId(): Long = authManager.getUserId()

    /** 从 AuthManager 获取缓存的邀请码 */
    fun cachedInviteCode(): String? = authManager.getInviteCode()
}

/** An announcement's "yyyy-MM-dd HH:mm:ss" time as epoch milliseconds, 0 when it does not parse. */
private fun parseDateString(value: String?): Long =
    value?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(it)?.time }.getOrNull() } ?: 0L
