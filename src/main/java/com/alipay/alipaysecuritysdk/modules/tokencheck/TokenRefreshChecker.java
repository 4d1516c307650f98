/*
 * Decides whether an app's token must be refreshed. It first checks whether the current time falls
 * inside any listed date window, each extended by one random delay of up to a day. Inside such a
 * window, or when a config switch or environment probe reports degraded mode, the only test is
 * whether a local token exists. Otherwise it regenerates the device hash and compares it with the
 * stored hash, the stored tid and utdid, and the age of the last update, returning true on any
 * mismatch, staleness or empty local token. Shared maps in DeviceHashGenerator and
 * TokenStorageCache are read under locks on those classes.
 */
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.content.Context;

import com.alipay.alipaysecuritysdk.apdid.manager.ApdidManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TokenRefreshChecker {
    /**
     * Passed to every config and preference lookup made by needsRefresh.
     */
    public Context context;

    public TokenRefreshChecker(Context context2) {
        this.context = context2;
    }

    /**
     * Returns true when the token must be fetched again; tokenParams may carry "tid" and "utdid",
     * and appName keys every cache, config and preference lookup.
     */
    public boolean needsRefresh(Map<String, String> tokenParams, String appName) {
        StringBuilder append;
        String settingsStringValue;
        long timeInterval;
        String mLocalToken;
        boolean isUsualTime = true;
        // Each entry is a start day and an end day separated by one space, forming a window from
        // the start day's midnight to the end day's 23:59:59 plus the delay.
        String[] rushDays = {"2017-01-27 2017-01-28", "2017-11-10 2017-11-11", "2017-12-11 2017-12-12"};
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Random whole seconds in [0, 86400), drawn once per call so every window shares it; for
        // example Math.random() of 0.5 gives 43200, moving the window's end twelve hours past the
        // end day.
        int delayTime = (int) (Math.random() * 24.0d * 60.0d * 60.0d);
        int delaySeconds = 1 * delayTime;
        int i = 0;
        while (true) {
            if (i >= rushDays.length) {
                break;
            }
            try {
                String[] dayRange = rushDays[i].split(" ");
                if (dayRange != null) {
                    // Entries that do not split into exactly two parts are skipped without
                    // changing isUsualTime.
                    if (dayRange.length == 2) {
                        Date date = new Date();
                        Date startDate = mSimpleDateFormat.parse(dayRange[0] + " 00:00:00");
                        Date endDate = mSimpleDateFormat.parse(dayRange[1] + " 23:59:59");
                        String str = "startTime = " + mSimpleDateFormat.format(startDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        // Field 13 is Calendar.SECOND, so the delay is added in seconds.
                        calendar.add(13, delaySeconds);
                        String str2 = "delayTime = " + mSimpleDateFormat.format(calendar.getTime());
                        // Both comparisons are strict, so an instant exactly equal to the start or
                        // the delayed end counts as outside.
                        if (date.after(startDate) && date.before(calendar.getTime())) {
                            String str3 = "current time:" + mSimpleDateFormat.format(date) + " is in rush hour.";
                            isUsualTime = false;
                            break;
                        }
                        String str4 = "current time:" + mSimpleDateFormat.format(date) + " is NOT in rush hour.";
                    }
                }
                i++;
            } catch (Throwable th) {
                // A parse failure stops the scan, leaving isUsualTime true, so the full checks
                // below run.
                SecLogger.logger.e("SEC_SDK-apdid", "Unexpected error happened while judge whether now is in rush hour.", th);
                break;
            }
        }
        Context context2 = this.context;
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(ConfigStore.getConfig(context2, appName, "apse_degrade"));
        // Degraded when the "apse_degrade" config value switches it on or the environment probe
        // hits.
        boolean isDegraded = CheckUtils.isSwitchOn(arrayList) || CheckUtils.isProbeHit(new EnvironmentProbe());
        if (!isUsualTime || isDegraded) {
            mLocalToken = ApdidManager.getInstance().getLocalToken(appName);
        } else {
            // Drops any cached hash for this app under the class lock before generate runs.
            synchronized (DeviceHashGenerator.class) {
                DeviceHashGenerator.cache.remove(appName);
            }
            String newDeviceHash = DeviceHashGenerator.generate(this.context, appName, tokenParams);
            String oldDeviceHash;
            synchronized (TokenStorageCache.class) {
                Map<String, TokenInfo> tokens = TokenStorageCache.tokens;
                // A missing entry or an empty stored hash is compared as the empty string.
                if (!tokens.containsKey(appName) || !CheckUtils.isNotEmpty(oldDeviceHash = tokens.get(appName).deviceHash)) {
                    oldDeviceHash = "";
                }
            }
            if (CheckUtils.isEqual(newDeviceHash, oldDeviceHash)) {
                String tid = CheckUtils.getValue(tokenParams, "tid");
                String utdid = CheckUtils.getValue(tokenParams, "utdid");
                // A non-empty tid that differs from the stored one forces a refresh; an empty tid
                // skips this check, and utdid is handled the same way below.
                if (CheckUtils.isNotEmpty(tid) && !CheckUtils.isEqual(tid, TokenStorageCache.getTid(appName))) {
                    return true;
                }
                if (CheckUtils.isNotEmpty(utdid) && !CheckUtils.isEqual(utdid, TokenStorageCache.getUtdid(appName))) {
                    return true;
                }
                boolean isTokenValid;
                synchronized (TokenStorageCache.class) {
                    Context context3 = this.context;
                    try {
                        // Default interval of one day in milliseconds; an unparsable or negative
                        // "update_time_interval" falls back to it, while "3600000" would give one
                        // hour.
                        long j = 86400000;
                        settingsStringValue = ConfigStore.getConfig(context3, appName, "update_time_interval");
                        if (CheckUtils.isNotEmpty(settingsStringValue)) {
                            try {
                                j = Long.parseLong(settingsStringValue);
                            } catch (Exception e) {
                                SecLogger.logger.e("SEC_SDK-tool", e);
                            }
                        }
                        if (j < 0) {
                            j = 86400000;
                        }
                        timeInterval = j;
                    } catch (Throwable th2) {
                        // fall back to the default interval of one day
                        timeInterval = 86400000;
                    }
                    // the token is valid while the last update time lies within the interval
                    long lastTime = 0;
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        try {
                            // The last update time is read as a millisecond string; when it is
                            // missing or unreadable lastTime stays 0, making diff huge and the
                            // token invalid.
                            String lastTimeValue = PreferenceStore.getString(context3, "vkeyid_settings", "vkey_valid" + appName);
                            if (!CheckUtils.isEmpty(lastTimeValue)) {
                                lastTime = Long.parseLong(lastTimeValue);
                            }
                        } catch (Throwable th3) {
                            SecLogger.logger.e("SEC_SDK-tool", th3);
                        }
                        String str5 = "TokenStorageCache::isTokenValid current time = " + currentTimeMillis;
                        String str6 = "TokenStorageCache::isTokenValid last    time = " + lastTime;
                        long diff = currentTimeMillis - lastTime;
                        String str7 = "TokenStorageCache::isTokenValid time   diff  = " + diff;
                        String str8 = "TokenStorageCache::isTokenValid found timeInterval = " + timeInterval;
                        // Math.abs also rejects a last time far in the future; for example a diff
                        // of 1000 ms with the default interval is valid, while 90000000 ms is not.
                        isTokenValid = Math.abs(diff) < timeInterval;
                    } catch (Throwable th4) {
                        SecLogger.logger.e("SEC_SDK-apdid", th4);
                        // Any failure here marks the token invalid, which leads to a refresh.
                        isTokenValid = false;
                    }
                }
                if (!isTokenValid) {
                    return true;
                }
                // Even with a matching hash, ids and a fresh timestamp, an empty local token still
                // needs a refresh.
                return CheckUtils.isEmpty(ApdidManager.getInstance().getLocalToken(appName));
            }
            StringBuilder append2 = new StringBuilder("old device hash:").append(oldDeviceHash);
            append = new StringBuilder("new device hash:").append(newDeviceHash);
            // A changed device hash always requires a refresh.
            return true;
        }
        // Window or degraded path: a refresh is needed only when there is no local token.
        if (CheckUtils.isEmpty(mLocalToken)) {
            return true;
        }
        return false;
    }
}
