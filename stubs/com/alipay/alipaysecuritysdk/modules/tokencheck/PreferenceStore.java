// Stand-in for the Alipay security SDK's preference helper: not served by any registry; only the member
// TokenRefreshChecker calls.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.content.Context;

public class PreferenceStore {
    /** The string stored under key in the preferences file, "" when there is none. */
    public static String getString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }
}
