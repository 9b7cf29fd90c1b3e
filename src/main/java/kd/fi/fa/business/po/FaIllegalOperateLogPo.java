/*
 * Mutable bean holding four strings for one log entry about an operation outside the standard
 * product: organization, entity, operation key and log text, each null until set.
 */
package kd.fi.fa.business.po;

/**
 * 非法（非标准产品）操作日志
 */
public class FaIllegalOperateLogPo {

    /**
     * The organization id is kept as a String here, unlike the long ids in FaOperationLogInsertPo.
     */
    private String orgId;
    private String entityId;
    private String operatekey;
    private String operateLog;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperatekey() {
        return operatekey;
    }

    public void setOperatekey(String operatekey) {
        this.operatekey = operatekey;
    }

    public String getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(String operateLog) {
        this.operateLog = operateLog;
    }
}
