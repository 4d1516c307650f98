// Stand-in for the OpenIM Android SDK (not served by any registry): a file message's body.
package io.openim.android.sdk.models;

public class FileElem {
    public String filePath;
    public String fileName;
    public long fileSize;
}
