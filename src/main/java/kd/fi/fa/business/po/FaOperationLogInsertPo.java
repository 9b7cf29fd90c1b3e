/*
 * Immutable values for inserting one operation log row: organization, depreciation use, asset
 * book, period, an operation count, an entity name, a parameter string and the operation type. All
 * are fixed by the constructor and exposed only through getters.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 操作日志新增参数
 */
public class FaOperationLogInsertPo {
    private final long orgId;
    private final long depreUseId;
    private final long assetBookId;
    private final long periodId;
    private final int opCount;
    private final String entityName;
    private final String params;
    /**
     * Typed as FaOperationOpTypeEnum, so only values of that enum can be passed; the constructor
     * does not check for null.
     */
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(long orgId, long depreUseId, long assetBookId, long periodId, int opCount,
                                  String entityName, String params, FaOperationOpTypeEnum opType) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.assetBookId = assetBookId;
        this.periodId = periodId;
        this.opCount = opCount;
        this.entityName = entityName;
        this.params = params;
        this.opType = opType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getDepreUseId() {
        return depreUseId;
    }

    public long getAssetBookId() {
        return assetBookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public int getOpCount() {
        return opCount;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
