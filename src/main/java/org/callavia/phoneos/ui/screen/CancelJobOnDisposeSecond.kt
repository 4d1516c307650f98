package org.callavia.phoneos.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

/** Disposable handle that cancels the given Job when the hosting effect is disposed. */
class CancelJobOnDisposeSecond(private val job: Job) : DisposableEffectResult {
    /**
     * The job is cancelled once the hosting effect leaves composition.
     */
    override fun dispose() {
        job.cancel()
    }
}
