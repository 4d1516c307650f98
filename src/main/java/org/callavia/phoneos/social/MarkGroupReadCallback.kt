/*
 * Mark-read listener that nothing waits on: errors are logged and success is ignored.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase

internal class MarkGroupReadCallback : OnBase<String> {
    override fun onError(code: Int, error: String?) { Log.e("OpenIMManager", "markRead error: $code $error") }
    override fun onSuccess(data: String?) {}
}
