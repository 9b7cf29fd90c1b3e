// Stand-in for the host platform (kd.bos): the current user and users' departments, from the data held (bos_user and its entryentity rows).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's row (all its fields), or null when the user is not in bos_user. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(getCurrentUserId(), "bos_user");
    }

    /** The departments the user belongs to (main and part-time), in row order. */
    public static List<Long> getOrgsUserJoin(Object userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : departments(userId)) {
            if (!orgs.contains(row.getLong("entryentity.dpt.id"))) {
                orgs.add(row.getLong("entryentity.dpt.id"));
            }
        }
        return orgs;
    }

    /** The user's main department: the first one not held part-time (else the first one), 0 when none. */
    public static Long getUserMainOrgId(long userId) {
        Long first = null;
        for (DynamicObject row : departments(userId)) {
            if (!row.getBoolean("entryentity.ispartjob")) {
                return row.getLong("entryentity.dpt.id");
            }
            first = first == null ? row.getLong("entryentity.dpt.id") : first;
        }
        return first == null ? 0L : first;
    }

    private static List<DynamicObject> departments(Object userId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt.id,entryentity.ispartjob",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(userId)))})) {
            if (row.getLong("entryentity.dpt.id") != 0L) {
                rows.add(row);
            }
        }
        return rows;
    }
}
