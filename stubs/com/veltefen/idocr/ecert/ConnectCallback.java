// Stand-in for the veltefen ID-reading SDK's connect callback: not served by any registry; the members
// BusinessConnector calls.
package com.veltefen.idocr.ecert;

public interface ConnectCallback {
    void onSuccess(String sessionId, String data);

    void onFailed(String reason);

    void onError();

    void onRequestId(String requestId);
}
