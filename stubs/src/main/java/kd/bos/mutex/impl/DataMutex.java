// Stand-in for the host platform (kd.bos): the lock table of network control, in memory: one holder per (entity, operation, row).
package kd.bos.mutex.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class DataMutex {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    /** Locks the row's operation for the current user; false (with the reason in msg) when another user holds it. */
    public static boolean require(MutexLockInfo lock, StringBuilder msg) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(key(lock.getEntityKey(), lock.getOperationKey(), lock.getDataObjId()), user);
        if (holder == null || (holder == user && !lock.isStrict())) {
            return true;
        }
        if (msg != null) {
            msg.append(String.format(ResManager.loadKDString("%1$s 正在执行“%2$s”，请稍后再试。", "DataMutex_0", "bos-mservice-form"),
                    lock.getDataObjNumber(), lock.getOperationName()));
        }
        return false;
    }

    public static void release(String entityKey, String operationKey, String dataObjId) {
        LOCKS.remove(key(entityKey, operationKey, dataObjId));
    }

    /** A lock another user holds (a scenario's "locks"). */
    public static void hold(String entityKey, String operationKey, String dataObjId, long user) {
        LOCKS.put(key(entityKey, operationKey, dataObjId), user);
    }

    /** Frees every lock (a new scenario starts with none). */
    public static void clear() {
        LOCKS.clear();
    }

    private static String key(String entityKey, String operationKey, String dataObjId) {
        return entityKey + "/" + operationKey + "/" + dataObjId;
    }
}
