// Stand-in for the veltefen ID-reading SDK's result bean: not served by any registry; only the constructor EcReader
// calls (and the session id it keeps).
package com.veltefen.idocr.sdk.bean;

public class VeltefenResult {
    public final String sessionId;

    public VeltefenResult(String sessionId) {
        this.sessionId = sessionId;
    }
}
