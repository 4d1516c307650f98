/*
 * Resumes a suspended coroutine when an OpenIM OnBase call reports back. Success and error both
 * resume with Unit, and only while it is still active.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AcceptOrRefuseCallback(
    private val cont: CancellableContinuation<Unit>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        if (cont.isActive) cont.resume(Unit)
    }
    override fun onSuccess(data: String?) {
        if (cont.isActive) cont.resume(Unit)
    }
}
