/*
 * Writes one fa_operation_log row per call. The row copies the context fields from the insert
 * object, stores the operation type and status as enum names, and adds the message and creation
 * time. The row is saved immediately.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * 操作日志（fa_operation_log）
 */
public class FaOperationLogUtils {

    public static void insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String message) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_operation_log"));
        log.set("org", po.getOrgId());
        log.set("depreuse", po.getDepreUseId());
        log.set("assetbook", po.getAssetBookId());
        log.set("period", po.getPeriodId());
        log.set("opcount", po.getOpCount());
        log.set("entityname", po.getEntityName());
        log.set("params", po.getParams());
        // The operation type and status are stored as enum names, so the insert object must carry
        // a non-null operation type.
        log.set("optype", po.getOpType().name());
        log.set("status", status.name());
        log.set("message", message);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
