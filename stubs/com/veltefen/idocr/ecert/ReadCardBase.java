// Stand-in for the veltefen ID-reading SDK's reader base class: not served by any registry; only the members
// EcReader calls, handing each outcome to the registered listener.
package com.veltefen.idocr.ecert;

public class ReadCardBase {
    public interface Listener {
        void onStart();

        void onFailed(int code);

        void onSignSuccess(String sessionId, String signPacket);
    }

    public volatile Listener listener;

    public void onStart() {
        Listener l = listener;
        if (l != null) l.onStart();
    }

    public void onFailed(int code) {
        SdkConfig.readInProgress = false;
        Listener l = listener;
        if (l != null) l.onFailed(code);
    }

    public void onSignSuccess(String sessionId, String signPacket) {
        SdkConfig.readInProgress = false;
        Listener l = listener;
        if (l != null) l.onSignSuccess(sessionId, signPacket);
    }
}
