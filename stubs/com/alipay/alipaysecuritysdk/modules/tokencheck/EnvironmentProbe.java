// Stand-in for the Alipay security SDK's environment probe: not served by any registry; only what
// TokenRefreshChecker (through CheckUtils.isProbeHit) needs. Looks for an attached debugger or an emulator build.
package com.alipay.alipaysecuritysdk.modules.tokencheck;

import android.os.Build;
import android.os.Debug;

public class EnvironmentProbe {
    final boolean debuggerConnected = Debug.isDebuggerConnected();
    final boolean emulator = String.valueOf(Build.FINGERPRINT).startsWith("generic")
            || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
}
