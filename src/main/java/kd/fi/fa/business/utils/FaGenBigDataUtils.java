/*
 * Generates bulk test cards from a template real card and an asset category. Numbers from start up
 * to end are handled in batches. Each batch builds audited real cards, then one financial card per
 * real card for every given book, and saves the real cards before the financial cards. Each
 * financial card copies its book's depreciation use, base currency and current period, and is
 * marked as the current version with MAX_END_PERIOD.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 生成大数据量测试卡片：以一张实物卡片为模板，按资产类别生成已审核的实物卡片及各账簿的财务卡片
 */
public class FaGenBigDataUtils {

    /**
     * 生成编号 [start, end) 的卡片，每 batchSize 张保存一次
     */
    public static void genCards(DynamicObject template, DynamicObject assetCat, int start, int end, int batchSize,
                                List<DynamicObject> books) {
        // Example: start 0, end 250 and batchSize 100 give batches [0,100), [100,200) and
        // [200,250). batchSize must be positive; with 0 the loop never advances.
        for (int from = start; from < end; from += batchSize) {
            int to = Math.min(end, from + batchSize);
            List<DynamicObject> realCards = new ArrayList<>(to - from);
            for (int i = from; i < to; i++) {
                DynamicObject realCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
                // Each card draws a new id from the t_fa_card_real sequence and uses it as its own
                // masterid.
                long id = DB.genLongId("t_fa_card_real");
                realCard.set("id", id);
                realCard.set("masterid", id);
                realCard.set("org", template.getDynamicObject("org"));
                // The number joins the template number, the category number and the index, e.g.
                // "T1-C2-7".
                realCard.set("number", template.getString("number") + "-" + assetCat.getString("number") + "-" + i);
                realCard.set("assetcat", assetCat);
                realCard.set("billstatus", BillStatus.C.name());
                realCard.set("bizstatus", BizStatusEnum.READY.name());
                realCard.set("isbak", Boolean.FALSE);
                realCards.add(realCard);
            }
            // The capacity is the number of real cards times the number of books, one financial
            // card for each pair.
            List<DynamicObject> finCards = new ArrayList<>(realCards.size() * books.size());
            for (DynamicObject realCard : realCards) {
                for (DynamicObject book : books) {
                    DynamicObject finCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_fin"));
                    finCard.set("org", realCard.get("org"));
                    finCard.set("number", realCard.getString("number"));
                    // The real card's primary key was set explicitly above, so it is already valid
                    // before the real card is saved.
                    finCard.set("realcard", realCard.getPkValue());
                    finCard.set("realcardmasterid", realCard.getPkValue());
                    finCard.set("assetcat", assetCat);
                    finCard.set("assetbook", book.getPkValue());
                    finCard.set("depreuse", book.get("depreuse"));
                    finCard.set("basecurrency", book.get("basecurrency"));
                    finCard.set("period", book.get("curperiod"));
                    finCard.set("bizperiod", book.get("curperiod"));
                    // MAX_END_PERIOD makes each new financial card match the current-version
                    // filter used in FaHisFinIsneeddepreUpgradeUtil.
                    finCard.set("endperiod", FaCardVersion2Utils.MAX_END_PERIOD);
                    finCard.set("billstatus", BillStatus.C.name());
                    finCards.add(finCard);
                }
            }
            // Real cards are saved first in each batch. With no books the financial card save is
            // skipped.
            SaveServiceHelper.save(realCards.toArray(new DynamicObject[0]));
            if (!finCards.isEmpty()) {
                SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]));
            }
        }
    }
}
