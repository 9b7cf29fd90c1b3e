/*
 * Rebuilds fa_busychg_record from financial card versions. upgradeBusyChgRecords first deletes
 * every existing record. It then groups all fa_card_fin rows by real card master id and
 * depreciation use, orders each group by period and id, and writes one record per version in a
 * single save at the end.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

/**
 * 卡片业务变动记录（fa_busychg_record）
 */
public class FutureBizCheckerUtils {

    public static final String BUSY_RECORD = "fa_busychg_record";

    /**
     * 按财务卡片各版本重建业务变动记录：首个版本为卡片新增（起始记录，实物及财务变动），其后每个版本为一次财务变动
     */
    public static void upgradeBusyChgRecords() {
        // A null filter selects the whole table, so rerunning the rebuild replaces the old records
        // instead of adding duplicates.
        Object[] oldIds = QueryServiceHelper.query(BUSY_RECORD, "id", null).stream().map(v -> v.getLong("id")).toArray();
        if (oldIds.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(BUSY_RECORD), oldIds);
        }
        Map<String, List<DynamicObject>> versions = QueryServiceHelper.query("fa_card_fin",
                "id,org,depreuse,realcardmasterid,bizperiod,finaccountdate", null).stream()
                .collect(Collectors.groupingBy(v -> v.getLong("realcardmasterid") + "_" + v.getLong("depreuse")));
        List<DynamicObject> records = new ArrayList<>(16);
        for (List<DynamicObject> cardVersions : versions.values()) {
            // Sorting by bizperiod and then by id puts the earliest version first, and the id
            // tie-break fixes the order when two versions share a period.
            cardVersions.sort(Comparator.comparingLong((DynamicObject v) -> v.getLong("bizperiod")).thenComparingLong(v -> v.getLong("id")));
            for (int i = 0; i < cardVersions.size(); i++) {
                DynamicObject finCard = cardVersions.get(i);
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(BUSY_RECORD));
                record.set("org", finCard.getLong("org"));
                record.set("depreuse", finCard.getLong("depreuse"));
                record.set("realcard", finCard.getLong("realcardmasterid"));
                record.set("fincard", finCard.getLong("id"));
                // Only index 0 of each chain is the start record and is typed REAL_FIN_CHG; every
                // later version is FIN_CHG.
                record.set("isstart", i == 0);
                record.set("busytype", (i == 0 ? BusyTypeDetailEnum.REAL_FIN_CHG : BusyTypeDetailEnum.FIN_CHG).name());
                record.set("period", finCard.getLong("bizperiod"));
                record.set("bizdate", finCard.getDate("finaccountdate"));
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
