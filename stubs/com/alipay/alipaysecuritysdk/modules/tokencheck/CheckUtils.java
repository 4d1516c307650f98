// Stand-in for the Alipay security SDK's check helpers: not served by any registry; only the members
// TokenRefreshChecker calls.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import java.util.List;
import java.util.Map;

public class CheckUtils {
    /** True when any of the values switches the feature on ("1" or "true"). */
    public static boolean isSwitchOn(List<String> values) {
        for (String v : values) {
            if ("1".equals(v) || "true".equalsIgnoreCase(v)) return true;
        }
        return false;
    }

    public static boolean isProbeHit(EnvironmentProbe probe) {
        return probe.debuggerConnected || probe.emulator;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The value under key, "" when the map or the value is missing. */
    public static String getValue(Map<String, String> map, String key) {
        String v = map == null ? null : map.get(key);
        return v == null ? "" : v;
    }
}
