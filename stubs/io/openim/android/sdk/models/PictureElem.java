// Stand-in for the OpenIM Android SDK (not served by any registry): an image message's body.
package io.openim.android.sdk.models;

public class PictureElem {
    public String sourcePath;
    public long size;
    public PictureInfo sourcePicture;
}
