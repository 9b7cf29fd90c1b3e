// Stand-in for the host platform (kd.bos): which base data rows an org may use, from the data held.
// A row is usable by an org when it was created by that org or by one of its parents (in any org structure), or has no
// creating org. Base data without a createorg field is usable by every org.
package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNum, long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityNum).getProperty("createorg") == null) {
            return new QFilter("id", "!=", 0L);
        }
        Set<Long> orgs = new HashSet<>();
        Set<Long> next = new HashSet<>();
        next.add(orgId);
        while (!next.isEmpty()) {
            orgs.addAll(next);
            Set<Long> parents = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "parent.id",
                    new QFilter[]{new QFilter("org", "in", next)})) {
                if (row.getLong("parent.id") != 0L && !orgs.contains(row.getLong("parent.id"))) {
                    parents.add(row.getLong("parent.id"));
                }
            }
            next = parents;
        }
        return new QFilter("createorg", "in", orgs).or(new QFilter("createorg", "=", 0L))
                .or(new QFilter("createorg", "is null", null));
    }
}
