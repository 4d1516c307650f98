// Stand-in for the OpenIM Android SDK (not served by any registry): one page of history, newest first.
package io.openim.android.sdk.models;

public class AdvancedMessage {
    public java.util.List<Message> messageList;
}
