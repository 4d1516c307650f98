// Stand-in for the veltefen ID-reading SDK's logger: not served by any registry; only the members EcReader calls.
// Writes to android.util.Log.
package com.veltefen.idocr.ecert;

import android.util.Log;

public class Logger {
    public static final int LEVEL_DEBUG = Log.DEBUG;
    public static final int LEVEL_INFO = Log.INFO;
    private static final String TAG = "VeltefenSdk";

    public static void log(String msg, int level) {
        Log.println(level, TAG, String.valueOf(msg));
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
