/*
 * Moves each book's start business-change records back into the book's start period when they were
 * booked in an earlier period. For each book, the method reads the book's start period from
 * fa_assetbook. It then finds records with the same org and depreciation use, isstart true and a
 * period before that start period, and sets their period to it. Changes are collected across all
 * books and saved in one batch at the end, so nothing is written until every book has been
 * processed.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.periodclose.FutureBizCheckerUtils;

/**
 * 卡片业务变动记录工具
 */
public class FaBusyChgRecordUtil {

    /**
     * 账簿启用前入账的卡片，其起始业务记录的期间取账簿的启用期间
     *
     * @param books 账簿（org、id、depreuse）
     */
    public static void upgradeStartBusyRecordPeriod(DynamicObjectCollection books) {
        List<DynamicObject> changedRecords = new ArrayList<>(16);
        for (DynamicObject book : books) {
            DynamicObject bookPeriod = QueryServiceHelper.queryOne("fa_assetbook", "startperiod",
                    new QFilter("id", "=", book.getLong("id")).toArray());
            long startPeriodId = bookPeriod.getLong("startperiod");
            // The period condition compares period ids numerically with "<" against the book's
            // start period id.
            QFilter[] filters = new QFilter[]{new QFilter("org", "=", book.getLong("org")),
                    new QFilter("depreuse", "=", book.getLong("depreuse")), new QFilter("isstart", "=", Boolean.TRUE),
                    new QFilter("period", "<", startPeriodId)};
            // The query returns only ids; the full objects are then loaded so they can be modified
            // and passed to save.
            Object[] ids = QueryServiceHelper.query(FutureBizCheckerUtils.BUSY_RECORD, "id", filters).stream().map(v -> v.getLong("id")).toArray();
            for (DynamicObject record : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(FutureBizCheckerUtils.BUSY_RECORD))) {
                record.set("period", startPeriodId);
                changedRecords.add(record);
            }
        }
        // Saving is skipped entirely when no book had earlier start records.
        if (!changedRecords.isEmpty()) {
            SaveServiceHelper.save(changedRecords.toArray(new DynamicObject[0]));
        }
    }
}
