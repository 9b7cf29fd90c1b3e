/*
 * Fills in missing original financial card references on the financial entry rows of
 * fa_asset_card. First it maps each real card master id and depreciation use to the id of the
 * financial card flagged originaldata. Then it loads every asset card and sets originalfincard on
 * rows that lack it. Only changed asset cards are saved, in one batch, and the number of filled
 * rows is reported.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资产卡片财务分录原始财务卡片升级：未记录原始财务卡片的分录，
 * 取同一实物卡片、折旧用途的原始数据财务卡片
 */
public class FaInitAssetFinEntryDataUpService {

    /**
     * @return 升级结果提示，无需升级时为 null
     */
    public String executeUpgradeService() {
        // Keys take the form masterid_depreuse. If two original cards share a key, the first one
        // read is kept.
        Map<String, Long> originalFinIds = QueryServiceHelper.query("fa_card_fin", "id,realcardmasterid,depreuse",
                new QFilter("originaldata", "=", Boolean.TRUE).toArray()).stream().collect(Collectors.toMap(
                v -> v.getLong("realcardmasterid") + "_" + v.getLong("depreuse"), v -> v.getLong("id"), (a, b) -> a));

        Object[] ids = QueryServiceHelper.query("fa_asset_card", "id", null).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] cards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_asset_card"));
        List<DynamicObject> changedCards = new ArrayList<>(cards.length);
        // Counts filled rows across all asset cards, not changed cards.
        int count = 0;
        for (DynamicObject card : cards) {
            boolean changed = false;
            for (DynamicObject row : card.getDynamicObjectCollection("finentry")) {
                DynamicObject finCard = row.getDynamicObject("fincard");
                // Rows without a financial card are skipped, and an existing originalfincard is
                // never overwritten.
                if (finCard == null || row.getDynamicObject("originalfincard") != null) {
                    continue;
                }
                Long originalFinId = originalFinIds.get(finCard.getLong("realcardmasterid") + "_" + finCard.getLong("depreuse_id"));
                // Rows with no matching original card stay empty and are not counted.
                if (originalFinId != null) {
                    row.set("originalfincard", originalFinId);
                    changed = true;
                    count++;
                }
            }
            if (changed) {
                changedCards.add(card);
            }
        }
        // Returns null when no row was filled, so a rerun after success reports nothing.
        if (changedCards.isEmpty()) {
            return null;
        }
        SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
        // The count goes into the message, e.g. 3 filled rows give "已为3行财务分录补充原始财务卡片。".
        return String.format(ResManager.loadKDString("已为%s行财务分录补充原始财务卡片。", "FaInitAssetFinEntryDataUpService_0", "fi-fa-formplugin", new Object[0]), count);
    }
}
