// Stand-in for the OpenIM Android SDK (not served by any registry): one member of a group.
package io.openim.android.sdk.models;

public class GroupMembersInfo {
    public String groupID;
    public String userID;
    public String nickname;
    public String faceURL;
    public int roleLevel;
    public long joinTime;
    public long muteEndTime;
}
