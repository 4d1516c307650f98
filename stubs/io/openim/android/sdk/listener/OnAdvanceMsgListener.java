// Stand-in for the OpenIM Android SDK (not served by any registry): told of each message the store takes in.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

public interface OnAdvanceMsgListener {
    void onRecvNewMessage(Message message);
}
