// Stand-in for the veltefen ID-reading SDK's global settings: not served by any registry; only the members
// EcReader and the other stand-ins use.
package com.veltefen.idocr.ecert;

import android.content.Context;
import android.text.TextUtils;

public class SdkConfig {
    public static Context context;
    public static String appId;
    /** SM4 key of the eID server exchange, 32 hex characters. */
    public static String encryptKey;
    public static int errorCode;
    /** The last finished read (ResultDispatcher), null while none. */
    public static volatile Object lastResult;
    public static volatile boolean readAborted;
    public static volatile boolean readInProgress;
    /** The eID server: its host name, and its address once resolved. */
    public static String serverHost;
    public static volatile String resolvedIp;
    public static String sessionId;
    /** Start of each request id; the rest of its 32 characters is random hex. */
    public static String sessionPrefix = "";

    /** True once the SDK has a context and an app id. */
    public static boolean isReady() {
        return context != null && !TextUtils.isEmpty(appId);
    }

    public static String getAppPackage() {
        return context == null ? "" : context.getPackageName();
    }
}
