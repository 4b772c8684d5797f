// Stand-in for the host platform: who the current call runs for (user, org, account, tenant).
package kd.bos.context;

public class RequestContext implements Cloneable {
    private static volatile RequestContext fallback = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private Long currUserId = 0L;
    private Long orgId = 0L;
    private String accountId = "1";
    private String tenantId = "rpamc";
    private String userName = "";
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? fallback : rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** The context of threads that never set one (the host sets it when it signs a user in). */
    public static void setFallback(RequestContext rc) {
        fallback = rc;
        CURRENT.remove();
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(Long currUserId) {
        this.currUserId = currUserId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
