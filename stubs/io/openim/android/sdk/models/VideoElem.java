// Stand-in for the OpenIM Android SDK (not served by any registry): a video message's body.
package io.openim.android.sdk.models;

public class VideoElem {
    public String videoPath;
    public String videoType;
    public long duration;
    public String snapshotPath;
    public long videoSize;
}
