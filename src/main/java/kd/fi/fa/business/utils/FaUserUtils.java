/*
 * Looks up one bos_user row (id, number, name) by a user id given as a string.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaUserUtils {

    public static DynamicObject getUserById(String userId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(userId));
        return QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[] {idFilter});
    }
}
