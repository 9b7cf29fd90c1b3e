// Stand-in for the host platform (kd.bos): bill tracking (source bill → target bills pushed from it), from the data held (botp_bfrow).
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /** target entity → ids of the target bills pushed from the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceBillIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("sbillentity", "=", sourceEntity), new QFilter("sbillid", "in", sourceBillIds)};
        for (DynamicObject row : QueryServiceHelper.query("botp_bfrow", "tbillentity,tbillid", filters, "id")) {
            targets.computeIfAbsent(row.getString("tbillentity"), k -> new HashSet<>()).add(row.getLong("tbillid"));
        }
        return targets;
    }
}
