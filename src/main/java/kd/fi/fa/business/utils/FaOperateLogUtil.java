/*
 * Writes fa_operatelog rows. Each row records the org, entity, operation and message, whether the
 * operation was flagged illegal, the current user and the current time. The public methods build
 * rows through newLog and save them immediately, and the list overload saves all its rows in one
 * call.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.po.FaIllegalOperateLogPo;

/**
 * 固定资产操作日志（fa_operatelog）
 */
public class FaOperateLogUtil {

    private static final String OPERATE_LOG = "fa_operatelog";

    /** 非法（非标准产品）操作日志 */
    public static void insetFaIllegalOperateLog(String orgId, String entityId, String operateKey, String operateLog) {
        // The org id string is parsed with Long.parseLong, so a null or non-numeric value throws
        // NumberFormatException before anything is saved.
        SaveServiceHelper.save(new DynamicObject[]{newLog(Long.parseLong(orgId), entityId, operateKey, operateLog, true)});
    }

    public static void insetFaIllegalOperateLog(List<FaIllegalOperateLogPo> logPos) {
        // Every org id is parsed before the single save, so one bad value stops the whole list
        // from being saved.
        DynamicObject[] logs = logPos.stream()
                .map(po -> newLog(Long.parseLong(po.getOrgId()), po.getEntityId(), po.getOperatekey(), po.getOperateLog(), true))
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(logs);
    }

    public static void addLog(String entityId, long orgId, String operateName, String operateLog) {
        // addLog writes rows with isillegal false; the others write true.
        SaveServiceHelper.save(new DynamicObject[]{newLog(orgId, entityId, operateName, operateLog, false)});
    }

    private static DynamicObject newLog(long orgId, String entityId, String operate, String operateLog, boolean illegal) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPERATE_LOG);
        log.set("org", orgId);
        log.set("entityname", entityId);
        log.set("operate", operate);
        log.set("operatelog", operateLog);
        log.set("isillegal", illegal);
        // The operator is the user of the current request context, and the time is taken when the
        // row is built.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        return log;
    }
}
