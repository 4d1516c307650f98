// Stand-in for the OpenIM Android SDK (not served by any registry): a voice message's body.
package io.openim.android.sdk.models;

public class SoundElem {
    public String soundPath;
    public String sourceUrl;
    public long duration;
    public long dataSize;
}
