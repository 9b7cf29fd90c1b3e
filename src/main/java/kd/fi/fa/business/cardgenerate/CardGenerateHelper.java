/*
 * Builds new, unsaved financial cards for physical asset cards, one for each asset book of the
 * card's accounting organization. generateFinCardForAssetCard loads the books of each card's org
 * and calls newFinCard once per book. newFinCard copies the book and card references and sets the
 * base currency with rate 1 and an open-ended end period. For cards that are not initial cards, it
 * also sets the book's current period and a default account date. setPolicyValues then fills the
 * depreciation method, workload unit, residual rate and expected usage from the asset policy
 * matched by book and category. The cards come back grouped by physical card id, then by
 * depreciation use id.
 */
package kd.fi.fa.business.cardgenerate;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;

/**
 * 按核算组织的全部资产账簿为实物卡片生成财务卡片
 */
public class CardGenerateHelper {

    /**
     * @param realCards  实物卡片（基础资料数据包）
     * @param entityName 资产卡片标识：fa_asset_initcard 生成期初财务卡片，其余生成财务卡片
     * @return 实物卡片id -> (折旧用途id -> 财务卡片)
     */
    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> realCards, String entityName) {
        // Only the exact identifier fa_asset_initcard selects initial cards; any other value, null
        // included, gives ordinary fa_card_fin cards.
        boolean initCard = "fa_asset_initcard".equals(entityName);
        String finEntityName = initCard ? "fa_initcard_fin" : "fa_card_fin";
        Map<Long, Map<Long, DynamicObject>> cardMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            DynamicObject org = realCard.getDynamicObject("org");
            Map<Long, DynamicObject> depreUseCardMap = new HashMap<>(2);
            // The card's entry is added before the org check, so a card without an org still
            // appears, with an empty map.
            cardMap.put(realCard.getLong("id"), depreUseCardMap);
            if (org == null) {
                continue;
            }
            // Books are loaded once per card, so cards that share an org each trigger their own
            // load.
            DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook",
                    "id,org,depreuse,basecurrency,periodtype,curperiod,startperiod",
                    new QFilter[]{new QFilter("org", "=", org.getPkValue())});
            for (DynamicObject book : books) {
                DynamicObject finCard = newFinCard(finEntityName, realCard, book, initCard);
                // Keyed by depreciation use id; a later book with the same depreciation use id
                // replaces the earlier card in the map.
                depreUseCardMap.put(book.getLong("depreuse_id"), finCard);
            }
        }
        return cardMap;
    }

    private static DynamicObject newFinCard(String finEntityName, DynamicObject realCard, DynamicObject book, boolean initCard) {
        DynamicObject finCard = new DynamicObject(EntityMetadataCache.getDataEntityType(finEntityName));
        finCard.set("org", book.getDynamicObject("org"));
        finCard.set("assetbook", book);
        finCard.set("depreuse", book.getDynamicObject("depreuse"));
        finCard.set("basecurrency", book.getDynamicObject("basecurrency"));
        // The card currency starts equal to the base currency, which is why the rate is 1.
        finCard.set("currency", book.getDynamicObject("basecurrency"));
        finCard.set("currencyrate", BigDecimal.ONE);
        finCard.set("realcard", realCard);
        finCard.set("number", realCard.getString("number"));
        // New cards start in status A.
        finCard.set("billstatus", "A");
        // The maximum end period marks the current version of a card; DailyDepreImpl and the
        // finentry upgrade select cards by this value.
        finCard.set("endperiod_id", FaCardVersion2Utils.MAX_END_PERIOD);
        // Set only when the entity defines the field, so entity types without it still work.
        if (finCard.containsProperty("realcardmasterid")) {
            finCard.set("realcardmasterid", realCard.getLong("id"));
        }
        // Initial cards get no period, business period or account date.
        if (!initCard) {
            DynamicObject curPeriod = book.getDynamicObject("curperiod");
            finCard.set("period", curPeriod);
            finCard.set("bizperiod", curPeriod);
            // With no current period, the account date stays unset.
            if (curPeriod != null) {
                finCard.set("finaccountdate", defaultFinAccountDate(curPeriod));
            }
        }
        DynamicObject assetCat = realCard.getDynamicObject("assetcat");
        // Without an asset category, no policy values are filled.
        if (assetCat != null) {
            finCard.set("assetcat", assetCat);
            setPolicyValues(finCard, book, assetCat);
        }
        return finCard;
    }

    private static void setPolicyValues(DynamicObject finCard, DynamicObject book, DynamicObject assetCat) {
        DynamicObject policy = AssetPolicyUtil.getByBookAndCat(book.getPkValue(), assetCat.getPkValue());
        // With no matching policy, the method, workload unit, rate and expected usage stay unset.
        if (policy == null) {
            return;
        }
        DynamicObject depreMethod = policy.getDynamicObject("depremethod");
        finCard.set("depremethod", depreMethod);
        finCard.set("workloadunit", policy.getDynamicObject("workloadunit"));
        finCard.set("netresidualvalrate", policy.get("netresidualvalrate"));
        BigDecimal expectUse = policy.getBigDecimal("expectuse");
        // Without an expected use, preusingamount stays unset.
        if (expectUse == null) {
            return;
        }
        // For method type 5, expected use is kept as it is. Otherwise it is multiplied by the
        // number of periods in a year for the book's period type in the current calendar year; for
        // example, 5 × 12 = 60.
        if (depreMethod != null && "5".equals(depreMethod.getString("type"))) {
            finCard.set("preusingamount", expectUse);
        } else {
            int yearPeriods = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR),
                    book.getLong("periodtype_id"));
            finCard.set("preusingamount", expectUse.multiply(new BigDecimal(yearPeriods)));
        }
    }

    /**
     * 今天在当前期间内时取今天，否则取当前期间结束日期
     */
    private static Date defaultFinAccountDate(DynamicObject curPeriod) {
        Date beginDate = curPeriod.getDate("begindate");
        Date endDate = curPeriod.getDate("enddate");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date now = today.getTime();
        // Today is cut to midnight, so the time of day does not affect the comparison. A date
        // inside the period, boundaries included, is returned; otherwise the end date is returned,
        // which may be null.
        if (beginDate != null && endDate != null && !now.before(beginDate) && !now.after(endDate)) {
            return now;
        }
        return endDate;
    }
}
