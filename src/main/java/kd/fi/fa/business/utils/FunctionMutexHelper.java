/*
 * Provides a lock that holds across callers by storing one row per key in fa_function_mutex. lock
 * inserts a row only when none exists, and backs out when a concurrent insert has created a second
 * row. forceUnlock deletes every row for the key, whoever created it.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 功能互斥锁：同一把锁（账簿或升级任务）同时只允许一个功能持有，锁记录保存在 fa_function_mutex
 */
public class FunctionMutexHelper {

    private static final String MUTEX = "fa_function_mutex";

    /**
     * 资产账簿的功能锁键
     */
    public static Object key(Object assetBookId) {
        // Example: book 100 gives the key assetbook_100.
        return "assetbook_" + assetBookId;
    }

    /**
     * 加锁，已被持有时返回 false
     */
    public static boolean lock(Object key) {
        // Keys are compared as strings, so any object works as a key through String.valueOf.
        if (QueryServiceHelper.exists(MUTEX, new QFilter[]{new QFilter("lockkey", "=", String.valueOf(key))})) {
            return false;
        }
        DynamicObject mutex = new DynamicObject(EntityMetadataCache.getDataEntityType(MUTEX));
        mutex.set("lockkey", String.valueOf(key));
        mutex.set("locktime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{mutex});
        // 并发加锁时若出现多条同键记录，撤回本次记录，视为已被持有
        if (QueryServiceHelper.query(MUTEX, "id", new QFilter[]{new QFilter("lockkey", "=", String.valueOf(key))}).size() > 1) {
            // Only this caller's own row is removed. When two callers both see two rows, both back
            // out and both return false.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(MUTEX), new Object[]{mutex.getPkValue()});
            return false;
        }
        return true;
    }

    /**
     * 强制释放锁
     */
    public static void forceUnlock(Object key) {
        // Removes all rows for the key, including rows another caller created.
        DynamicObjectCollection locks = QueryServiceHelper.query(MUTEX, "id", new QFilter[]{new QFilter("lockkey", "=", String.valueOf(key))});
        Object[] ids = locks.stream().map(v -> v.getLong("id")).toArray();
        if (ids.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(MUTEX), ids);
        }
    }
}
