// Stand-in for the host platform (kd.bos): the current user, organisation and account, set by the runner.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long userId = 1L;
    private long orgId = 1L;
    private String userName = "administrator";
    private String accountId = "fa";
    private String tenantId = "fa";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
    }

    /** A new context with the given user and organisation, made current. */
    public static RequestContext create(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.orgId = orgId;
        set(ctx);
        return ctx;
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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
