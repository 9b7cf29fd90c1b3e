// Stand-in for the host platform (kd.bos): a user's saved settings by key, from the data held (bos_usersetting).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserConfigServiceHelper {

    public static String getSetting(Long userId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_usersetting", "setting",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("propkey", "=", key)});
        return row == null ? null : row.getString("setting");
    }
}
