/*
 * Each invocation wraps the stored path in a File and returns uploadAudioForStt's string for it.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import java.io.File

internal class SttTranscription(
  private val context: Context,
  private val path: String,
) {
  operator fun invoke(): String = uploadAudioForStt(context, File(path))
}
