// Stand-in for the OpenIM Android SDK (not served by any registry): the payload of a custom message.
package io.openim.android.sdk.models;

public class CustomElem {
    public String data;
}
