// Stand-in for the host platform's request context: the signed-in user, org and account of this JVM.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * Shared by all threads here; the platform keeps one context per request thread.
     */
    private static RequestContext current = new RequestContext();

    private long userId = 1L;
    private long orgId = 1L;
    private String accountId = "sou";
    private String clientUrl = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public String getTraceId() {
        return UUID.randomUUID().toString();
    }
}
