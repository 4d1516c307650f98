// Stand-in for the OpenIM Android SDK (not served by any registry): told of the conversations a change touched.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.ConversationInfo;
import java.util.List;

public interface OnConversationListener {
    void onConversationChanged(List<ConversationInfo> changed);
}
