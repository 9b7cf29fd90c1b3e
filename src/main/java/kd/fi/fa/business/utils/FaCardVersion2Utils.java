/*
 * Rebuilds the end period of every fa_card_fin version. All cards are loaded and grouped by real
 * card master id and depreciation use. Each group is sorted by business period, and each version's
 * endperiod is set to the next version's business period. The newest version gets MAX_END_PERIOD.
 * Only cards whose stored end period differs are collected, and they are saved in one batch.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务卡片版本化（第2版）升级：同一实物卡片、折旧用途的各版本按业务期间排列，
 * 每个版本的结束期间为下一版本的业务期间，最新版本为 99999999999
 */
public class FaCardVersion2Utils {

    /**
     * Sentinel end period for the current version. FaHisFinIsneeddepreUpgradeUtil filters on it to
     * tell current from historical cards, and FaGenBigDataUtils writes it on new cards.
     */
    public static final long MAX_END_PERIOD = 99999999999L;

    public static void upgradeFaCardVersion2() {
        Object[] ids = QueryServiceHelper.query("fa_card_fin", "id", null).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] finCards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        // The group key joins two ids with "_", e.g. master 1001 and use 2 give "1001_2".
        Map<String, List<DynamicObject>> versions = Arrays.stream(finCards).collect(Collectors.groupingBy(
                v -> v.getLong("realcardmasterid") + "_" + v.getLong("depreuse_id")));
        List<DynamicObject> changedCards = new ArrayList<>(finCards.length);
        for (List<DynamicObject> cardVersions : versions.values()) {
            // Sorting by id after bizperiod_id makes the order fixed when two versions share a
            // business period. In that case the earlier one gets its own business period as its
            // end period.
            cardVersions.sort(Comparator.comparingLong((DynamicObject v) -> v.getLong("bizperiod_id")).thenComparingLong(v -> v.getLong("id")));
            for (int i = 0; i < cardVersions.size(); i++) {
                DynamicObject finCard = cardVersions.get(i);
                // Example: versions with business periods 101, 105 and 110 get end periods 105,
                // 110 and 99999999999.
                long endPeriod = i == cardVersions.size() - 1 ? MAX_END_PERIOD : cardVersions.get(i + 1).getLong("bizperiod_id");
                // Cards that already hold the right end period are not saved again, so rerunning
                // the upgrade writes nothing.
                if (finCard.getLong("endperiod_id") != endPeriod) {
                    finCard.set("endperiod", endPeriod);
                    changedCards.add(finCard);
                }
            }
        }
        if (!changedCards.isEmpty()) {
            SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
        }
    }
}
