package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

/** Disposable handle returned by the onDispose block to cancel the given job. */
class CancelJobOnDisposeFirst(private val job: Job) : DisposableEffectResult {
    /**
     * Cancelling on dispose stops the job from outliving its composition.
     */
    override fun dispose() {
        job.cancel()
    }
}
