// Stand-in for the veltefen ID-reading SDK's HTTP client: not served by any registry; only the members EcReader
// calls. A background POST of a JSON body (OkHttp); the reply goes to the callback on OkHttp's thread.
package com.veltefen.idocr.ecert;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private final OkHttpClient http = new OkHttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public Builder url(String url) {
        return new Builder(url);
    }

    public class Builder {
        private final String url;
        private String type = "";
        private String body = "";
        private ResultCallback callback;

        Builder(String url) {
            this.url = url;
        }

        /** Given back to the callback's onSuccess as dataType. */
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder callback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        /** onSuccess(type, body) for a 2xx reply; onFail with minus the HTTP status, or "-1" when unreachable. */
        public void execute() {
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
            http.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logError(e);
                    callback.onFail("-1");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response r = response) {
                        if (r.isSuccessful()) callback.onSuccess(type, r.body().string());
                        else callback.onFail("-" + r.code());
                    }
                }
            });
        }
    }
}
