/*
 * Completes a suspended SDK login: success marks the manager as logged in and then resumes;
 * failure resumes the coroutine with an exception that carries the code and message.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class LoginSdkCallback(
    private val cont: CancellableContinuation<Unit>,
    private val manager: OpenIMManager
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        Log.e("OpenIMManager", "IM login failed: $code $error")
        if (cont.isActive) cont.resumeWithException(Exception("Login failed: $code $error"))
    }

    override fun onSuccess(data: String?) {
        Log.d("OpenIMManager", "IM login success: $data")
        // This is set before resuming, so code after the awaited login already sees loggedIn as
        // true.
        manager.loggedIn = true
        if (cont.isActive) cont.resume(Unit)
    }
}
