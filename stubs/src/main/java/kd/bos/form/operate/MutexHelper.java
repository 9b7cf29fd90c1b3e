// Stand-in for the host platform (kd.bos): network control of a form's operations (locks held in the mutex stand-in).
package kd.bos.form.operate;

import kd.bos.mutex.impl.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    public static boolean require(MutexLockInfo lock, StringBuilder msg) {
        return DataMutex.require(lock, msg);
    }

    public static void release(String entityKey, String operationKey, String dataObjId) {
        DataMutex.release(entityKey, operationKey, dataObjId);
    }
}
