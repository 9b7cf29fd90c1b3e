/*
 * Finds accounting periods in bd_period. getPeriodByDate returns selected fields of the
 * non-adjustment period of a given period type that contains a date. getPeriodFullObjByDate first
 * queries only the id that way, then loads the full period object from the cache by that id.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间
 */
public class PeriodUtil {

    private static final String PERIOD = "bd_period";

    public static DynamicObject getPeriodDynById(Long periodId) {
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
    }

    /**
     * 日期所在的期间（不含调整期），没有时返回 null
     */
    public static DynamicObject getPeriodByDate(Date date, String selectFields, long periodTypeId) {
        return QueryServiceHelper.queryOne(PERIOD, selectFields, getFilters(date, periodTypeId));
    }

    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        // Only the id is queried here; the full object comes from the cached load, so it is null
        // exactly when no period matches.
        DynamicObject period = getPeriodByDate(date, "id", periodTypeId);
        return period == null ? null : getPeriodDynById(period.getLong("id"));
    }

    private static QFilter[] getFilters(Date date, long periodTypeId) {
        // Both bounds are inclusive: a date equal to begindate or enddate matches. Adjustment
        // periods are excluded so at most the regular period is found.
        return new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date), new QFilter("isadjustperiod", "=", false)};
    }
}
