// Stand-in of the Kingdee platform (kd.bos): the request context (org, user), set by the host runner's "context" command.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * One context is shared by the whole process and starts with fixed org, user, account and
     * tenant values, while the platform gives each request thread the context of its own session.
     */
    private static RequestContext current = new RequestContext();

    private long orgId = 100000L;
    private long userId = 1L;
    private String userName = "admin";
    private String accountId = "imc_sim_account";
    private String tenantId = "imc_sim_tenant";
    private String traceId = "";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.orgId = context.orgId;
        copy.userId = context.userId;
        copy.userName = context.userName;
        copy.accountId = context.accountId;
        copy.tenantId = context.tenantId;
        copy.traceId = context.traceId;
        current = copy;
        return copy;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
