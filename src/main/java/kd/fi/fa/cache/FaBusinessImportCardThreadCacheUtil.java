/*
 * Counts the non-adjustment periods of a period type in one year, caching the count in a thread
 * cache under a key built from the year and period type. Per the class comment this keeps repeated
 * lookups during a card import from querying again.
 */
package kd.fi.fa.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入卡片时在线程内缓存的业务数据
 */
public class FaBusinessImportCardThreadCacheUtil {

    /**
     * 期间类型在某年度的期间数（不含调整期）
     */
    public static int getYearPeriodType(int year, long periodTypeId) {
        // The key has the form "fa_yearperiodtype_<year>_<periodTypeId>". The count is the number
        // of matching rows, so a year with no periods gives 0.
        return ThreadCache.get("fa_yearperiodtype_" + year + "_" + periodTypeId, () -> QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("periodyear", "=", year),
                        new QFilter("isadjustperiod", "=", false)}).size());
    }
}
