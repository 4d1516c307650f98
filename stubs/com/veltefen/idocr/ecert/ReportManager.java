// Stand-in for the veltefen ID-reading SDK's eID server channel: not served by any registry; only the members
// EcReader calls. exchange() posts to the eID server over plain HTTP (port 10999).
package com.veltefen.idocr.ecert;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();
    private final OkHttpClient http = new OkHttpClient();
    private volatile String requestId = "";

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /** 0 when the eID server can be talked to (address resolved, key set), else -13001. */
    public int checkStatus() {
        return TextUtils.isEmpty(SdkConfig.resolvedIp) || TextUtils.isEmpty(SdkConfig.encryptKey) ? -13001 : 0;
    }

    /** Opens a request that the following exchanges belong to: 0, -13002 without a session, -13009 for a missing value. */
    public int submit(String appId, String sessionId, String requestId, long time, String type) {
        if (TextUtils.isEmpty(sessionId)) return -13002;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(requestId) || TextUtils.isEmpty(type) || time <= 0) return -13009;
        this.requestId = requestId;
        Logger.log("submit type=" + type + " reqid=" + requestId + " app=" + appId + " time=" + time, Logger.LEVEL_INFO);
        return 0;
    }

    /** Posts a hex packet to the eID server and returns its answer; "" when there is none. Blocks: not on the main thread. */
    public String exchange(String hex) {
        HttpUrl url = new HttpUrl.Builder().scheme("http").host(SdkConfig.resolvedIp).port(10999)
                .addPathSegments("idocr-ecert/exchange.do").addQueryParameter("reqid", requestId).build();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(hex, MediaType.get("text/plain; charset=utf-8"))).build();
        try (Response response = http.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string().trim() : "";
        } catch (IOException e) {
            Logger.logError(e);
            return "";
        }
    }

    public void report(int code, String readType) {
        Logger.log("report code=" + code + " readType=" + readType, Logger.LEVEL_INFO);
    }
}
