/*
 * Makes the JVM load a fixed set of LiveKit and WebRTC classes on a background thread two seconds
 * after warmup is called, so that cost is paid before a meeting opens. A successful load sets
 * isWarmedUp. Any Throwable, such as a missing class, is only logged and leaves the flag false, so
 * a later call schedules another attempt.
 */
package org.callavia.phoneos.social.meeting

import android.app.Application
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Loads LiveKit's classes on a low-priority background thread ahead of the
 * first voice meeting.
 *
 * Call [warmup] once; later calls after a successful warmup do nothing.
 */
object LiveKitPrewarmer {

    private const val TAG = "LiveKitPrewarm"

    @Volatile var isWarmedUp = false
        private set

    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "LiveKitPrewarm").apply {
                // Daemon so this idle single thread never keeps the process alive, and minimum
                // priority so loading yields to other work.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }

    fun warmup(@Suppress("UNUSED_PARAMETER") app: Application) {
        // The flag is read at call time, so calls made during the two-second delay each queue a
        // load, and the single thread runs them one after another.
        if (isWarmedUp) return
        // 延迟 2 秒再启动
        executor.schedule({
            val t0 = System.currentTimeMillis()
            try {
                // Trigger class loading of LiveKit's top-level classes.
                Class.forName("io.livekit.android.LiveKit")
                Class.forName("io.livekit.android.room.Room")
                Class.forName("livekit.org.webrtc.PeerConnectionFactory")
                Class.forName("livekit.org.webrtc.EglBase")
                isWarmedUp = true
                Log.i(TAG, "LiveKit SDK prewarmed in ${System.currentTimeMillis() - t0}ms")
            } catch (e: Throwable) {
                // Non-fatal — just log and continue.
                Log.w(TAG, "Prewarm failed (non-fatal): ${e.message}")
            }
        }, 2L, TimeUnit.SECONDS)
    }
}
