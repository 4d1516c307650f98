// Stand-in for the OpenIM Android SDK (not served by any registry): a change to one member of a group.
package io.openim.android.sdk.models;

public class SetGroupMemberInfo {
    public String groupID;
    public String userID;
    public int roleLevel;
}
