// Stand-in for the veltefen ID-reading SDK's HTTP result callback: not served by any registry; the members EcReader
// implements.
package com.veltefen.idocr.ecert;

public interface ResultCallback {
    void onSuccess(String dataType, String data);

    void onFail(String errorCode);
}
