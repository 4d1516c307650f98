package org.callavia.phoneos.exchange.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [check] holds: view models work on it while their calls run on IO. */
fun until(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) error("timed out waiting for $what")
        Thread.sleep(20)
    }
}
