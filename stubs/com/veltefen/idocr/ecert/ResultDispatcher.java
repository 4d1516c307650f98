// Stand-in for the veltefen ID-reading SDK's result dispatcher: not served by any registry; only the members
// EcReader calls. A finished read becomes SdkConfig.lastResult.
package com.veltefen.idocr.ecert;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

public class ResultDispatcher {
    private static final ResultDispatcher INSTANCE = new ResultDispatcher();

    public static ResultDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(VeltefenResult result) {
        SdkConfig.lastResult = result;
        SdkConfig.readInProgress = false;
    }
}
