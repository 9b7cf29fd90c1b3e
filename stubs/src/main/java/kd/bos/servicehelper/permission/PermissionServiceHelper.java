// Stand-in for the host platform (kd.bos): users' permissions by org, from the data held.
// Rows of perm_userorg[user, org, entitynum, permitem] grant a user a permission item of an entity in an org (an empty
// entitynum or permitem stands for any). A user flagged isadmin in bos_user, and every user while perm_userorg holds no
// row at all (permissions not set up), has every permission in every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** The orgs in which the user has any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return getAllPermOrgs(userId, null, null, null);
    }

    /** The orgs in which the user has the permission item on the entity (null entityNum / permItemId: any). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (hasAll(userId)) {
            List<Long> all = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id")) {
                all.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, all);
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : grants(userId, entityNum, permItemId)) {
            orgs.add(row.getLong("org.id"));
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** Whether the user has the permission item on the entity in some org. */
    public static boolean checkPermission(Object userId, String appId, Object entityNum, String permItemId) {
        long user = Long.parseLong(String.valueOf(userId));
        return hasAll(user) || !grants(user, entityNum == null ? null : entityNum.toString(), permItemId).isEmpty();
    }

    private static boolean hasAll(long userId) {
        return !QueryServiceHelper.exists("perm_userorg", new QFilter[0])
                || QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId), new QFilter("isadmin", "=", true)});
    }

    private static List<DynamicObject> grants(long userId, String entityNum, String permItemId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org.id,entitynum,permitem",
                new QFilter[]{new QFilter("user", "=", userId)}, "id")) {
            if (matches(row.getString("entitynum"), entityNum) && matches(row.getString("permitem"), permItemId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(String granted, String asked) {
        return asked == null || granted == null || granted.isEmpty() || granted.equals(asked);
    }
}
