/*
 * Turns a scanned QR string into a typed Action. parse trims the raw text and parses it as a Uri.
 * It reads inviter_id (as a Long) and invite_code once and passes them into whichever friend or
 * group action the scheme and host select. Blank input returns null, and unparseable or unmatched
 * input becomes Unknown carrying the raw text.
 */
package org.callavia.phoneos.social

import android.net.Uri
import java.util.Locale

/**
 * 二维码内容解析路由
 *
 * 支持带 `inviter_id` 参数的 HTTP(S) 邀请链接，以及自定义 scheme：
 *   probephone://addfriend?uid=xxx
 *   probephone://joinGroup?gid=xxx
 */
object DeeplinkHandler {

    sealed class Action {
        data class AddFriend(
            val pgoldUserId: String,
            val inviterUid: Long? = null,
            val inviteCode: String? = null
        ) : Action()

        data class JoinGroup(
            val groupId: String,
            val inviterUid: Long? = null,
            val inviteCode: String? = null
        ) : Action()

        data class OpenWebUrl(val url: String) : Action()
        data class Unknown(val raw: String) : Action()
    }

    /**
     * 解析原始扫码字符串，分发成结构化动作。
     *
     * 优先级：
     *   1) 自定义 `probephone://`
     *   2) HTTPS/HTTP URL：邀请链接带 `inviter_id` 参数时走加好友，否则返回 OpenWebUrl
     *   3) 其他返回 Unknown
     */
    fun parse(scanResult: String?): Action? {
        if (scanResult.isNullOrBlank()) return null
        val raw = scanResult.trim()
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return Action.Unknown(raw)
        // A non-numeric value, such as inviter_id=abc, becomes null instead of failing the parse.
        val inviterUid = runCatching { uri.getQueryParameter("inviter_id") }.getOrNull()?.toLongOrNull()
        val inviteCode = runCatching { uri.getQueryParameter("invite_code") }.getOrNull()

        // Scheme matching ignores case, but the host is compared as written. addfriend must be
        // lowercase, and the group host accepts only the two listed spellings.
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "probephone" -> when (uri.host) {
                "addfriend" -> {
                    val pgoldUserId = uri.getQueryParameter("uid")
                    // A missing uid gives Unknown, but uid= with an empty value passes through as
                    // an empty id.
                    if (pgoldUserId == null) Action.Unknown(raw)
                    else Action.AddFriend(pgoldUserId, inviterUid, inviteCode)
                }

                "joinGroup", "joingroup" -> {
                    val groupId = uri.getQueryParameter("gid")
                    if (groupId == null) Action.Unknown(raw)
                    else Action.JoinGroup(groupId, inviterUid, inviteCode)
                }

                else -> Action.Unknown(raw)
            }

            "http", "https" -> {
                // 邀请链接：以 inviter_id 作为加好友的 uid
                if (uri.host?.contains("invite-host.example") == true &&
                    uri.path?.contains("invite") == true &&
                    inviterUid != null
                ) {
                    // For example, a matching invite link with inviter_id=42 gives AddFriend with
                    // user id "42" and inviterUid 42.
                    Action.AddFriend(
                        pgoldUserId = inviterUid.toString(),
                        inviterUid = inviterUid,
                        inviteCode = inviteCode
                    )
                } else {
                    Action.OpenWebUrl(raw)
                }
            }

            else -> Action.Unknown(raw)
        }
    }
}
