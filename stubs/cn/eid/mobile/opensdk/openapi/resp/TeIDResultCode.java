// Stand-in for the cn.eid open SDK's result codes: not served by any registry; only the member EcReader uses.
package cn.eid.mobile.opensdk.openapi.resp;

public enum TeIDResultCode {
    RC_00(0);

    private final long index;

    TeIDResultCode(long index) {
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
