/*
 * Logout listener that nothing waits on: errors are only logged and success does nothing.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase

internal class LogoutCallback : OnBase<String> {
    override fun onError(code: Int, error: String?) { Log.e("OpenIMManager", "logout error: $code $error") }
    override fun onSuccess(data: String?) {}
}
