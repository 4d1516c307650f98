// Stand-in for the OpenIM Android SDK (not served by any registry): a text message's body.
package io.openim.android.sdk.models;

public class TextElem {
    public String content;
}
