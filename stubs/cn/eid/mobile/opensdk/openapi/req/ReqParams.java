// Stand-in for the cn.eid open SDK's request parameters: not served by any registry; only the members EcReader calls.
package cn.eid.mobile.opensdk.openapi.req;

public class ReqParams {
    private String serviceId;

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
