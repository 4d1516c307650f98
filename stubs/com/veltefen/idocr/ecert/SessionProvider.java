// Stand-in for the veltefen ID-reading SDK's session store: not served by any registry; only the member EcReader
// calls. The session id that the connect step stored in the "veltefen_session" preferences.
package com.veltefen.idocr.ecert;

import android.content.Context;

public class SessionProvider {
    /** The stored session id, "" when there is none. */
    public static String getSessionId() {
        if (SdkConfig.context == null) return "";
        return SdkConfig.context.getSharedPreferences("veltefen_session", Context.MODE_PRIVATE).getString("sessionId", "");
    }
}
