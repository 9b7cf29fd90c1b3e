/*
 * Copies the isneeddepre flag from each card's current financial version onto its historical
 * versions. Current versions are those whose endperiod is MAX_END_PERIOD. They are read into a map
 * keyed by real card master id and depreciation use. Every other version is then loaded, given the
 * current version's value where it differs, and saved in one batch.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 历史财务卡片“是否需要折旧”升级：历史版本取同一实物卡片、折旧用途当前版本的值
 */
public class FaHisFinIsneeddepreUpgradeUtil {

    public static void hisFinIsneeddepreUpgrade() {
        QFilter curFilter = new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD);
        // The key has the form masterid_depreuse, e.g. "1001_2". If two current versions share a
        // key, the first one read is kept.
        Map<String, Boolean> curNeedDepre = QueryServiceHelper.query("fa_card_fin", "realcardmasterid,depreuse,isneeddepre",
                curFilter.toArray()).stream().collect(Collectors.toMap(v -> v.getLong("realcardmasterid") + "_" + v.getLong("depreuse"),
                v -> v.getBoolean("isneeddepre"), (a, b) -> a));

        QFilter hisFilter = new QFilter("endperiod", "!=", FaCardVersion2Utils.MAX_END_PERIOD);
        Object[] ids = QueryServiceHelper.query("fa_card_fin", "id", hisFilter.toArray()).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] hisCards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        List<DynamicObject> changedCards = new ArrayList<>(hisCards.length);
        for (DynamicObject hisCard : hisCards) {
            // Loaded objects expose the depreciation use id as depreuse_id, which matches the
            // depreuse value from the query above.
            Boolean needDepre = curNeedDepre.get(hisCard.getLong("realcardmasterid") + "_" + hisCard.getLong("depreuse_id"));
            // A historical card with no current version keeps its value. Only cards whose flag
            // actually differs are saved.
            if (needDepre != null && hisCard.getBoolean("isneeddepre") != needDepre) {
                hisCard.set("isneeddepre", needDepre);
                changedCards.add(hisCard);
            }
        }
        if (!changedCards.isEmpty()) {
            SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
        }
    }
}
