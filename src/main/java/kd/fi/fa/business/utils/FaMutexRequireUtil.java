/*
 * Acquires and releases data mutex locks one id at a time through MutexHelper. Locks are requested
 * per id, and the ids that were acquired are returned for the caller to track.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * 批量申请、释放数据互斥锁
 */
public class FaMutexRequireUtil {

    /**
     * 逐个申请互斥锁
     *
     * @return 申请成功的数据id
     */
    public static Set<Long> requireMutexBatch(String entityKey, List<Long> ids, String groupId, String operationKey) {
        // Only ids whose lock was granted end up in the set, so the caller can compare it with the
        // input to find conflicts.
        Set<Long> locked = new HashSet<>(ids.size());
        for (Long id : ids) {
            MutexLockInfo lock = new MutexLockInfo(String.valueOf(id), String.valueOf(id), groupId, entityKey, operationKey, true, operationKey);
            // A new StringBuilder is passed for each call and is not read afterwards, so failure
            // details are dropped.
            if (MutexHelper.require(lock, new StringBuilder())) {
                locked.add(id);
            }
        }
        return locked;
    }

    public static void batchRelease(String entityKey, List<Long> ids, String groupId, String operationKey) {
        // Release is called for every given id, whether or not its lock was acquired, using the
        // entity key, the operation key and the id string.
        for (Long id : ids) {
            MutexHelper.release(entityKey, operationKey, String.valueOf(id));
        }
    }
}
