// Stand-in for the OpenIM Android SDK (not served by any registry): a system notice's body.
package io.openim.android.sdk.models;

public class NotificationElem {
    public String detail;
}
