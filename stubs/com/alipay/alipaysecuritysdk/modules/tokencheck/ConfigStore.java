// Stand-in for the Alipay security SDK's per-app settings store: not served by any registry; only the member
// TokenRefreshChecker calls.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.content.Context;

public class ConfigStore {
    /** The setting key of appName, kept in the "apse_config" preferences under key + appName; "" when unset. */
    public static String getConfig(Context context, String appName, String key) {
        return PreferenceStore.getString(context, "apse_config", key + appName);
    }
}
