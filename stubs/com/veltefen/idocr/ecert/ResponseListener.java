// Stand-in for the veltefen ID-reading SDK's HTTP response listener: not served by any registry; the members
// BusinessConnector implements.
package com.veltefen.idocr.ecert;

public interface ResponseListener {
    void onResponse(String result);

    void onError();
}
