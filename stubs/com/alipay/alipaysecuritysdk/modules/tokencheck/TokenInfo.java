// Stand-in for the Alipay security SDK's stored token record: not served by any registry; the fields
// TokenRefreshChecker, TokenStorageCache and ApdidManager read.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

public class TokenInfo {
    public String deviceHash;
    public String tid;
    public String utdid;
    /** The device token issued for the app (ApdidManager.getLocalToken). */
    public String apdidToken;
}
