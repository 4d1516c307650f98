package org.callavia.phoneos.agent.local

/**
 * Where the local model download stands.
 */
sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(val bytesRead: Long, val totalBytes: Long) : DownloadState() {
        /** 0..1, or -1 when the server sent no Content-Length. */
        val progress: Float get() = if (totalBytes > 0) bytesRead.toFloat() / totalBytes else -1f
    }
    data class Complete(val modelPath: String) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
