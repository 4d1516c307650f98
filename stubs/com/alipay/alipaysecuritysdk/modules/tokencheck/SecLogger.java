// Stand-in for the Alipay security SDK's logger: not served by any registry; only the members TokenRefreshChecker
// calls. Writes to android.util.Log.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.util.Log;

public class SecLogger {
    public static final SecLogger logger = new SecLogger();

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
