/*
 * Serializable holder for the inputs of one reconciliation check: callers fill it through the
 * setters and read it back through the getters, with no validation and only Java defaults (false,
 * null and 0) for fields never set.
 */
package kd.fi.fa.business.model;

import java.io.Serializable;

/**
 * 对账检查参数：应用、核算组织、账簿、期间，是否初始化对账
 */
public class ReconciliationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean init;
    private String appNumber;
    /**
     * The three ids are primitive longs, so an id that was never set reads as 0 and cannot be told
     * apart from an explicit 0.
     */
    private long orgId;
    private long bizBookId;
    private long periodId;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
