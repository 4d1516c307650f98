// Stand-in for the OpenIM Android SDK (not served by any registry): a chat message.
package io.openim.android.sdk.models;

public class Message {
    public String clientMsgID;
    public String sendID;
    public String recvID;
    public String groupID;
    public String senderNickname;
    public int contentType;
    public int sessionType;
    public long createTime;
    public long sendTime;
    public TextElem textElem;
    public PictureElem pictureElem;
    public SoundElem soundElem;
    public VideoElem videoElem;
    public FileElem fileElem;
    public NotificationElem notificationElem;
    public CustomElem customElem;
}
