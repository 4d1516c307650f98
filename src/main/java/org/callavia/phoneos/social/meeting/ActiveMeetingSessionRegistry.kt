/*
 * Keeps one process-wide record of the current voice meeting. Fields are volatile so any thread
 * can read them without locking, and only the two synchronized methods write them: setActive fills
 * every field, and clear resets them, which the service does on stop or hangup.
 */
package org.callavia.phoneos.social.meeting

/**
 * Process-wide status of the active voice meeting. Set by [setActive],
 * reset by [clear].
 *
 * In-process state only — not persisted.
 */
object ActiveMeetingSessionRegistry {

    @Volatile var isActive: Boolean = false
        private set
    @Volatile var roomId: String? = null
        private set
    @Volatile var groupId: String? = null
        private set
    @Volatile var groupName: String? = null
        private set
    @Volatile var isHost: Boolean = false
        private set
    /** Wall-clock time (ms) when the meeting began; 0 when no meeting is active. */
    @Volatile var startedAtMs: Long = 0L
        private set

    @Synchronized
    fun setActive(roomId: String, groupId: String?, groupName: String?, isHost: Boolean) {
        this.isActive = true
        this.roomId = roomId
        this.groupId = groupId
        this.groupName = groupName
        this.isHost = isHost
        // Only the first setActive after a clear stamps the start, so repeat calls keep the
        // original time that the notification timer counts from.
        if (startedAtMs == 0L) startedAtMs = System.currentTimeMillis()
    }

    @Synchronized
    fun clear() {
        isActive = false
        roomId = null
        groupId = null
        groupName = null
        isHost = false
        startedAtMs = 0L
    }
}
