/*
 * Sends a JSON body as a string to an endpoint under sdkUrl on an HttpTask and turns the JSON
 * reply into ConnectCallback calls. Both requests read a string "code" plus optional "data" and
 * "sessionId": 4499 reports data as a failure, 4401 reports success with the session id and data,
 * and any other code is itself reported as the failure. exchange also maps 4411 to onRequestId.
 * Transport errors and unparseable replies both become onError.
 */
package com.veltefen.idocr.ecert;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessConnector {

    public static void connect(String sdkUrl, JSONObject body, ConnectCallback callback) {
        HttpTask httpTask = new HttpTask(sdkUrl + "/busi/connect.do", body.toString(), new HttpCallbackWrapper(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // get throws JSONException when "code" is absent, so such a reply lands in
                    // onError rather than onFailed; opt leaves data and sessionId null when they
                    // are missing.
                    String code = (String) jsonObject.get("code");
                    String data = (String) jsonObject.opt("data");
                    String sessionId = (String) jsonObject.opt("sessionId");
                    if (code.equals("4499")) { //认证异常
                        callback.onFailed(data);
                    } else if (code.equals("4401")) { //认证成功
                        callback.onSuccess(sessionId, data);
                    } else { //认证失败
                        callback.onFailed(code);
                    }
                } catch (JSONException e) {
                    callback.onError();
                }
            }

            @Override
            public void onError() {
                callback.onError();
            }
        }));
        httpTask.start();
    }

    public static void exchange(String sdkUrl, JSONObject body, String type, ConnectCallback callback) {
        HttpTask httpTask = new HttpTask(getExchangeUrl(sdkUrl, type), body.toString(), new HttpCallbackWrapper(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = (String) jsonObject.get("code");
                    String data = (String) jsonObject.opt("data");
                    String sessionId = (String) jsonObject.opt("sessionId");
                    if (code.equals("4499")) { //认证异常
                        callback.onFailed(data);
                    } else if (code.equals("4411")) {
                        // Unlike the optional fields, "reqid" is required here: a 4411 reply
                        // without it throws and is reported through onError.
                        String reqId = (String) jsonObject.get("reqid");
                        callback.onRequestId(reqId);
                    } else if (code.equals("4401")) { //认证成功
                        callback.onSuccess(sessionId, data);
                    } else {
                        callback.onFailed(code);
                    }
                } catch (JSONException e) {
                    callback.onError();
                }
            }

            @Override
            public void onError() {
                callback.onError();
            }
        }));
        httpTask.start();
    }

    /**
     * The type becomes the last path segment; for example, sdkUrl "base" and type "x" give
     * "base/busi/exchange/x".
     */
    public static String getExchangeUrl(String sdkUrl, String type) {
        return sdkUrl + "/busi/exchange/" + type;
    }

}
