// Stand-in for the Alipay security SDK's ApdidManager: not served by any registry; only the members
// TokenRefreshChecker calls. The local token is the one kept in TokenStorageCache.
package com.alipay.alipaysecuritysdk.apdid.manager;

import com.alipay.alipaysecuritysdk.modules.tokencheck.TokenInfo;
import com.alipay.alipaysecuritysdk.modules.tokencheck.TokenStorageCache;

public class ApdidManager {
    private static final ApdidManager INSTANCE = new ApdidManager();

    public static ApdidManager getInstance() {
        return INSTANCE;
    }

    /** The token stored for appName, "" when there is none. */
    public String getLocalToken(String appName) {
        synchronized (TokenStorageCache.class) {
            TokenInfo info = TokenStorageCache.tokens.get(appName);
            return info == null || info.apdidToken == null ? "" : info.apdidToken;
        }
    }
}
