/*
 * Marks clear details as READY when their clear bill is audited, their business status is blank
 * and their id is not found among the clearbill values referenced by disposal bills. The
 * referenced values are gathered first, then the candidate details are queried by id and fully
 * loaded. All changed details are saved in one batch.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.ClearBizStatus;

/**
 * 清理明细业务状态升级：已审核清理单上未设业务状态、且未被处置单引用的明细置为可用（READY）
 */
public class FaClearDetailBaseUtil {

    public static void upgradeBizstatus() {
        Set<Long> disposedIds = QueryServiceHelper.query("fa_disposal", "detail.clearbill", null).stream()
                .map(v -> v.getLong("detail.clearbill")).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{new QFilter("clearbill.billstatus", "=", BillStatus.C.name())};
        Object[] ids = QueryServiceHelper.query("fa_cleardetail_base", "id", filters).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] details = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_cleardetail_base"));
        List<DynamicObject> changedDetails = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            String bizStatus = detail.getString("bizstatus");
            // Blank means null or whitespace only. A status that is already set is never
            // overwritten.
            if ((bizStatus == null || bizStatus.trim().isEmpty()) && !disposedIds.contains(detail.getLong("id"))) {
                detail.set("bizstatus", ClearBizStatus.READY.name());
                changedDetails.add(detail);
            }
        }
        if (!changedDetails.isEmpty()) {
            SaveServiceHelper.save(changedDetails.toArray(new DynamicObject[0]));
        }
    }
}
