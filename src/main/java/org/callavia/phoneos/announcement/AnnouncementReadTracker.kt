/*
 * Persists per-announcement read and popup-shown flags in a private SharedPreferences file under
 * keys built from a prefix plus the id, so both survive restarts; unreadCount checks a list
 * against the read flags.
 */
package org.callavia.phoneos.announcement

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 公告本地已读 / 弹窗标记（SharedPrefs，以公告 id 为 key）。
 *
 *  - [isRead]/[markRead]：公告已读标记；未读总数 = [unreadCount]。
 *  - [wasPopupShown]/[markPopupShown]：弹窗逐条"只出现一次"。
 */
@Singleton
class AnnouncementReadTracker @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * An id never marked reads as false, so every new announcement counts as unread.
     */
    fun isRead(id: Long): Boolean = sp.getBoolean("read_$id", false)

    fun markRead(id: Long) {
        // apply writes to disk asynchronously, but isRead sees the new value immediately.
        sp.edit().putBoolean("read_$id", true).apply()
    }

    /** 未读条数 */
    fun unreadCount(list: List<SystemAnnouncement>): Int = list.count { !isRead(it.id) }

    fun wasPopupShown(id: Long): Boolean = sp.getBoolean("popup_$id", false)

    /**
     * Nothing here clears flags, so a popup marked shown stays suppressed for that id.
     */
    fun markPopupShown(id: Long) {
        sp.edit().putBoolean("popup_$id", true).apply()
    }

    companion object {
        private const val PREF = "announcement_prefs"
    }
}
