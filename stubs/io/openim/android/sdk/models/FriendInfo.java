// Stand-in for the OpenIM Android SDK (not served by any registry): one friend of the logged-in user.
package io.openim.android.sdk.models;

public class FriendInfo {
    public String userID;
    public String nickname;
    public String faceURL;
    public String remark;
}
