/*
 * Loads lookup data for card import: the non-adjustment period of a period type that contains a
 * date, and the asset book of one organization for one depreciation use.
 */
package kd.fi.fa.cache;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 卡片导入时取账簿和期间
 */
public class FaImportCardThreadCacheUtil {

    /**
     * 期间类型下日期所在的非调整期间
     */
    public static DynamicObject getBizPeriod(Object periodTypeId, Date date) {
        // A null date returns null without querying.
        if (date == null) {
            return null;
        }
        // Both date bounds are inclusive. Only the listed fields are filled in the returned row.
        return QueryServiceHelper.queryOne("bd_period", "id,number,name,periodnumber,periodyear,begindate,enddate",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date), new QFilter("isadjustperiod", "=", Boolean.FALSE)});
    }

    /**
     * 核算组织 + 折旧用途对应的资产账簿
     */
    public static DynamicObject getAssetBook(Object orgId, Object depreUseId) {
        // Loads a single book matching both org and depreuse, with only the listed properties.
        return BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "id,org,depreuse,periodtype,basecurrency,depresystem,startperiod,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }
}
