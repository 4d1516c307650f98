// Stand-in for the OpenIM Android SDK (not served by any registry): a group.
package io.openim.android.sdk.models;

public class GroupInfo {
    public String groupID;
    public String groupName;
    public String notification;
    public String introduction;
    public String faceURL;
    public String ownerUserID;
    public int groupType;
    public int memberCount;
    public long createTime;
}
