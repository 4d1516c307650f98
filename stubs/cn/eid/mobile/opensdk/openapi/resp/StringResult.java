// Stand-in for the cn.eid open SDK's string result holder: not served by any registry; only the field EcReader reads.
package cn.eid.mobile.opensdk.openapi.resp;

public class StringResult {
    public String data;
}
