// Stand-in for the veltefen ID-reading SDK's HTTP callback wrapper: not served by any registry; the constructor
// BusinessConnector calls, and what HttpTask reports to.
package com.veltefen.idocr.ecert;

public class HttpCallbackWrapper {
    private final ResponseListener listener;

    public HttpCallbackWrapper(ResponseListener listener) {
        this.listener = listener;
    }

    /** The body of a 2xx reply goes to onResponse; any other status is an error. */
    void deliver(int status, String body) {
        if (status >= 200 && status < 300) listener.onResponse(body);
        else listener.onError();
    }

    void fail() {
        listener.onError();
    }
}
