// Stand-in for the cn.eid open SDK's sign engine (TeIDSignEngine): not served by any registry; only the members
// EcReader calls. The real engine drives the phone's eID secure element, a device this build has not got: every call
// answers "no device" (not a defect), so the code around it runs.
package cn.eid.mobile.opensdk.openapi;

import android.content.Context;

import cn.eid.mobile.opensdk.openapi.req.ReqParams;
import cn.eid.mobile.opensdk.openapi.resp.StringResult;

public class TeIDSignEngine {
    private static final TeIDSignEngine INSTANCE = new TeIDSignEngine();
    private static final long NO_DEVICE = -1;

    public static TeIDSignEngine eID_GetInstance(Context context) {
        return INSTANCE;
    }

    public long eID_GetInfo(ReqParams params, StringResult result) {
        return NO_DEVICE;
    }

    public long eID_PerformSign(String signInfo, StringResult result) {
        return NO_DEVICE;
    }

    public String eID_GetLastError() {
        return "no eID device on this phone";
    }
}
