// Stand-in for the host platform (kd.bos): deletes data entities with all their rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        int deleted = ORM.delete(type, pks);
        SessionManager.deleted(type.getName(), pks);
        return deleted;
    }
}
