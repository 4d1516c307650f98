// Stand-in for the OpenIM Android SDK (not served by any registry): where a sent image is served.
package io.openim.android.sdk.models;

public class PictureInfo {
    public String url;
}
