package org.callavia.phoneos.testing

import android.os.Handler
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Compose's main dispatcher (AndroidUiDispatcher.Main, one for the whole JVM) posts a single message to the main looper
 * for the work queued behind it, and posts again only after that message has run. Robolectric empties the main looper
 * between two tests: work that a background thread of the app handed to the dispatcher just then (a state write that
 * Compose's snapshot manager has to apply) loses its message, and the dispatcher waits for it for the rest of the run,
 * so no later Compose test gets idle. Before each test, a dispatch whose message is gone runs, as the message would have.
 */
internal object ComposeMainDispatcher {
    private val type = Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher")

    private fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    fun runDroppedDispatch() {
        val main = field("Main\$delegate").get(null) as Lazy<*>
        if (!main.isInitialized()) return
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor]
        val handler = field("handler").get(dispatcher) as Handler
        val callback = field("dispatchCallback").get(dispatcher) as Runnable
        val dropped = synchronized(field("lock").get(dispatcher)!!) {
            field("scheduledTrampolineDispatch").getBoolean(dispatcher) && !handler.hasCallbacks(callback)
        }
        if (dropped) callback.run()
    }
}
