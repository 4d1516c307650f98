// Stand-in for the Alipay security SDK's token cache: not served by any registry; only the members
// TokenRefreshChecker calls.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import java.util.HashMap;
import java.util.Map;

public class TokenStorageCache {
    /** Stored token per app name; guarded by the class lock. */
    public static final Map<String, TokenInfo> tokens = new HashMap<>();

    public static synchronized String getTid(String appName) {
        TokenInfo info = tokens.get(appName);
        return info == null || info.tid == null ? "" : info.tid;
    }

    public static synchronized String getUtdid(String appName) {
        TokenInfo info = tokens.get(appName);
        return info == null || info.utdid == null ? "" : info.utdid;
    }
}
