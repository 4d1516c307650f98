// Stand-in for the veltefen ID-reading SDK's HTTP task: not served by any registry; only the members
// BusinessConnector calls. A background POST of a JSON body (OkHttp).
package com.veltefen.idocr.ecert;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTask {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Request request;
    private final HttpCallbackWrapper callback;

    public HttpTask(String url, String body, HttpCallbackWrapper callback) {
        this.request = new Request.Builder().url(url)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
        this.callback = callback;
    }

    public void start() {
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logError(e);
                callback.fail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    callback.deliver(r.code(), r.body().string());
                }
            }
        });
    }
}
