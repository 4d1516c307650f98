/*
 * Copies a content URI's bytes into a cache file on the IO dispatcher and returns that file.
 */
package org.callavia.phoneos.ui.screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun android.content.Context.copyImageToCache(selectedUri: android.net.Uri, idx: Int): java.io.File = withContext(Dispatchers.IO) {
    val ins = contentResolver.openInputStream(selectedUri)
    val f = java.io.File(cacheDir, "img_${System.currentTimeMillis()}_$idx.jpg")
    // A null stream skips writing, so the returned file may not exist.
    ins?.use { input -> f.outputStream().use { out -> input.copyTo(out) } }
    f
}
