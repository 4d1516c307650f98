// Stand-in for the OpenIM Android SDK (not served by any registry): the callback of a message send.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

public interface OnMsgSendCallback {
    void onError(int code, String error);

    void onSuccess(Message message);

    void onProgress(long progress);
}
