// Stand-in for the Alipay security SDK's device fingerprint: not served by any registry; only the members
// TokenRefreshChecker calls. SHA-256 over the app name, the sorted token parameters and the device's fields.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DeviceHashGenerator {
    /** Hash per app name; callers remove an entry (holding the class lock) to have it computed again. */
    public static final Map<String, String> cache = new HashMap<>();

    public static synchronized String generate(Context context, String appName, Map<String, String> params) {
        String hash = cache.get(appName);
        if (hash != null) return hash;
        StringBuilder in = new StringBuilder(appName);
        if (params != null) {
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                in.append('|').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        in.append('|').append(Build.MANUFACTURER).append('|').append(Build.MODEL).append('|')
                .append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(in.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        cache.put(appName, hash);
        return hash;
    }
}
