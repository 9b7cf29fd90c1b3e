/*
 * Repairs the real-card master id stored on financial cards produced by completed asset split
 * bills. It loads every split bill with status C and walks the split entries and their
 * sub-entries. Along the way it builds a map from each post-split financial card id to the master
 * id of its post-split real card. It then loads those financial cards, sets realcardmasterid only
 * where it differs, and saves just the changed cards in one call.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资产拆分升级：拆分后财务卡片的实物卡片 masterid 须为拆分后实物卡片的 masterid
 */
public class FaSplitUpgradeUtils {

    public static void upgradeErrorRealMasterId() {
        QFilter filter = new QFilter("billstatus", "=", BillStatus.C.name());
        // Only status C bills are read; bills in other statuses are left untouched.
        Object[] billIds = QueryServiceHelper.query("fa_assetsplitbill", "id", filter.toArray()).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
        // 拆分后财务卡片 -> 拆分后实物卡片 masterid
        Map<Long, Long> finMasterIds = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("assetsplitentry")) {
                for (DynamicObject subRow : row.getDynamicObjectCollection("subassetsplitentry")) {
                    DynamicObject finCard = subRow.getDynamicObject("aft_fincard");
                    DynamicObject realCard = subRow.getDynamicObject("aft_realcard");
                    // Sub-entries missing either card are skipped. If one financial card appears
                    // in several sub-entries, the last one read wins.
                    if (finCard != null && realCard != null) {
                        finMasterIds.put(finCard.getLong("id"), realCard.getLong("masterid"));
                    }
                }
            }
        }
        // Loads only the cards collected above, so every loaded id has an entry in the map.
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finMasterIds.keySet().toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
        List<DynamicObject> changedCards = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long masterId = finMasterIds.get(finCard.getLong("id"));
            // Comparing first keeps unchanged cards out of the save. Re-running therefore saves
            // nothing once the data is consistent.
            if (finCard.getLong("realcardmasterid") != masterId) {
                finCard.set("realcardmasterid", masterId);
                changedCards.add(finCard);
            }
        }
        if (!changedCards.isEmpty()) {
            SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
        }
    }
}
