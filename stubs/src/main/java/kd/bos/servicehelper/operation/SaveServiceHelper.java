// Stand-in for the host platform (kd.bos): saves data entities with all their rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] saved = ORM.save(objects);
        SessionManager.saved(objects);
        return saved;
    }

    /** Saves as the "save" operation does; the result lists the ids saved. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objects) {
        OperationResult result = new OperationResult();
        try {
            ORM.save(objects);
            SessionManager.saved(objects);
            for (DynamicObject o : objects) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        } catch (RuntimeException e) {
            result.addError(e.getMessage());
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
