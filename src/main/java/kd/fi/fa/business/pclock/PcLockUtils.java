/*
 * Deletes period-close lock rows in fa_pclock that match one locked entity name, one use purpose
 * and a set of master ids: it first queries the matching row ids, then deletes by id through the
 * entity's metadata type.
 */
package kd.fi.fa.business.pclock;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;

/**
 * 期末结账锁（fa_pclock：被锁实体、锁用途、被锁数据 masterid）
 */
public class PcLockUtils {

    private static final String PC_LOCK = "fa_pclock";

    /**
     * 强制释放指定实体、用途下这些数据的锁
     */
    public static void forceUnlock(PcForceUnLockParameter parameter) {
        QFilter[] filters = new QFilter[]{
                new QFilter("lockedentity", "=", parameter.getLockedEntityName()),
                new QFilter("usepurpose", "=", parameter.getUsePurpose()),
                new QFilter("lockedmasterid", "in", parameter.getLockedMasterIds())};
        // Only the id column is fetched, because the delete call takes ids rather than full
        // records.
        DynamicObjectCollection locks = QueryServiceHelper.query(PC_LOCK, "id", filters);
        Object[] ids = locks.stream().map(v -> v.getLong("id")).toArray();
        // When no lock row matched, the delete call is skipped, so it is never passed an empty id
        // array.
        if (ids.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PC_LOCK), ids);
        }
    }
}
