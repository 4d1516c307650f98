/*
 * Saves each feedback entity to the local DAO first and then posts it as JSON to a fixed endpoint
 * through a copy of the injected OkHttp client that has 15-second connect and read timeouts. The
 * row id returned by the insert links the local record to the network result, so markSynced can
 * only follow a successful insert. syncPending re-sends every unsynced row the same way and then
 * deletes the synced ones, so the DAO's synced flag is the only state shared between the two
 * paths.
 */
package org.callavia.phoneos.feedback

import android.util.Log
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.db.FeedbackDao
import org.callavia.phoneos.db.entity.FeedbackEntity

/**
 * # FeedbackRepository.kt — 反馈数据仓库
 *
 * == 工作原理：本地优先 + 云端同步 ==
 *
 * 采用 **本地优先（local-first）** 策略：
 * 1. 首先将反馈数据保存到本地 Room 数据库
 * 2. 然后尝试通过 HTTP POST 发送到远程 API（尽力而为）
 * 3. 如果网络失败，数据保存在本地，后续通过 [syncPending] 补同步
 *
 * == 同步机制 ==
 *
 * [syncPending] 方法负责将未同步的反馈逐条发送到远程 API，
 * 发送成功的记录会被标记为已同步，最后清理已同步的本地记录。
 */
@Singleton
class FeedbackRepository @Inject constructor(
    private val feedbackDao: FeedbackDao,
    private val baseHttpClient: OkHttpClient
) {
    /**
     * FEEDBACK_API_URL is public, and both submitFeedback and syncPending post to it.
     */
    companion object {
        private const val TAG = "FeedbackRepository"
        /** 反馈 API 端点地址 */
        const val FEEDBACK_API_URL = "https://gateway.vendor.example/api/v1/feedback"
    }

    /** 专用 HTTP 客户端（15秒超时） */
    private val client: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** JSON 媒体类型（用于 HTTP POST 请求体） */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * 提交反馈：本地保存 + 尝试远程发送。
     *
     * @param feedback 反馈实体
     * @return 本地保存失败时返回 Result.failure；否则返回 Result.success（远程发送失败只记录日志）
     */
    suspend fun submitFeedback(feedback: FeedbackEntity): Result<Unit> = withContext(Dispatchers.IO) {
        // 第一步：保存到本地数据库
        val id = try {
            // The value returned by insert is kept as id and passed to markSynced below, so a
            // successful POST flags exactly the row just written.
            feedbackDao.insert(feedback)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save feedback locally: ${e.message}")
            // 本地保存失败时报告失败，日志会记录详情
            return@withContext Result.failure(e)
        }

        // 第二步：尝试发送到远程 API（失败不影响返回结果）
        try {
            // Nine fields are sent, and the local id and synced flag are not among them; these
            // keys must stay identical to the ones built in syncPending, since both paths post to
            // the same endpoint.
            val json = JSONObject().apply {
                put("title", feedback.title)
                put("type", feedback.type)
                put("description", feedback.description)
                put("deviceModel", feedback.deviceModel)
                put("osVersion", feedback.osVersion)
                put("appVersion", feedback.appVersion)
                put("walletAddress", feedback.walletAddress)
                put("rpcEndpoint", feedback.rpcEndpoint)
                put("timestamp", feedback.timestamp)
            }

            val request = Request.Builder()
                .url(FEEDBACK_API_URL)
                .post(json.toString().toRequestBody(jsonMedia))
                .build()

            // execute() blocks the calling thread, which is why the method runs on Dispatchers.IO;
            // use closes the response on every branch, and any code outside 200–299 leaves the row
            // unsynced for syncPending.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // 远程发送成功，标记本地记录为已同步
                    feedbackDao.markSynced(id)
                } else {
                    // 远程返回非 2xx 状态码，数据仍在本地等待后续同步
                    Log.w(TAG, "Server returned ${response.code}, saved offline for retry")
                }
            }
        } catch (e: Exception) {
            // 网络异常只记录日志，数据保存在本地
            Log.w(TAG, "Network unavailable, feedback saved locally: ${e.message}")
        }

        // Once the local save succeeds every path returns success, so callers cannot tell
        // whether the feedback reached the server.
        Result.success(Unit)
    }

    /**
     * 同步待上传的反馈到远程。
     *
     * 遍历所有未同步的本地反馈记录，逐条发送到远程 API。
     * 最后清理本地已同步的记录。
     */
    suspend fun syncPending() {
        // deleteSynced runs after the loop even when some sends failed; it also removes rows that
        // submitFeedback marked earlier, so successfully sent feedback does not stay on the
        // device.
        withContext(Dispatchers.IO) {
            // The unsynced list is read once, so rows inserted while the loop runs wait for the
            // next call.
            val pending = feedbackDao.getUnsynced()
            for (entity in pending) {
                // Each row has its own try block, so one failed send is logged and the loop moves
                // on to the next row instead of stopping.
                try {
                    val json = JSONObject().apply {
                        put("title", entity.title)
                        put("type", entity.type)
                        put("description", entity.description)
                        put("deviceModel", entity.deviceModel)
                        put("osVersion", entity.osVersion)
                        put("appVersion", entity.appVersion)
                        put("walletAddress", entity.walletAddress)
                        put("rpcEndpoint", entity.rpcEndpoint)
                        put("timestamp", entity.timestamp)
                    }

                    val request = Request.Builder()
                        .url(FEEDBACK_API_URL)
                        .post(json.toString().toRequestBody(jsonMedia))
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // Only rows marked here, or earlier by submitFeedback, are removed by
                            // the deleteSynced call after the loop.
                            feedbackDao.markSynced(entity.id)
                        }
                    }
                } catch (e: Exception) {
                    // A non-2xx response throws nothing and is not logged here; only exceptions
                    // such as a timeout or a connection failure reach this line.
                    Log.w(TAG, "Sync failed for feedback id=${entity.id}: ${e.message}")
                }
            }
            // 清理已同步的本地记录
            feedbackDao.deleteSynced()
        }
    }
}
