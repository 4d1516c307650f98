package org.callavia.phoneos.exchange.ui.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the screen's lifecycle observer when the effect leaves the composition.
internal fun DisposableEffectScope.removeObserverOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult = onDispose {
    // Without this, the observer stays registered and keeps receiving events after the screen
    // leaves composition.
    lifecycleOwner.lifecycle.removeObserver(observer)
}
