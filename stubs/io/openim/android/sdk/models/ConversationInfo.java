// Stand-in for the OpenIM Android SDK (not served by any registry): one conversation of the logged-in user.
package io.openim.android.sdk.models;

public class ConversationInfo {
    public String conversationID;
    public int conversationType;
    public String userID;
    public String groupID;
    public String showName;
    public String faceURL;
    public boolean isPinned;
    public int unreadCount;
    public String latestMsg;
    public long latestMsgSendTime;
}
