// Stand-in for the OpenIM Android SDK (not served by any registry): a change to friends' settings (the remark).
package io.openim.android.sdk.models;

public class UpdateFriendsReq {
    public String[] friendUserIDs = new String[0];
    public String remark;

    public void setFriendUserIDs(String[] friendUserIDs) {
        this.friendUserIDs = friendUserIDs;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
