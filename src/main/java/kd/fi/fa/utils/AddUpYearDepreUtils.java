/*
 * Decides which financial cards show a zero year-to-date depreciation. isSetAddUpYearDepreZero
 * compares period ids by year. getAddupyeardepreSetZeroFinCardIdList queries the needed periods
 * for a set of card ids and applies that test to each. handleAddupYeardepreListField collects card
 * ids from list rows and zeroes the matching depreciation columns in place.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 本年累计折旧：卡片在所看期间的年度内没有业务时，本年累计折旧显示为 0
 */
public class AddUpYearDepreUtils {

    /**
     * The card id column is id on the financial card list itself and finentry.fincard on other
     * lists; the zeroed columns are whichever of the three keys below a row has.
     */
    private static final String[] FIN_CARD_KEYS = {"id", "finentry.fincard"};
    private static final String[] ADDUPYEARDEPRE_KEYS = {"addupyeardepre", "finentry.fin_addupyeardepre", "fin_addupyeardepre"};

    /**
     * @param bizPeriodId         卡片业务期间
     * @param endPeriodId         卡片折旧截止期间
     * @param assetBookStartPeriod 账簿启用期间
     * @param periodId            所看期间（账簿当前期间）
     * @param finCardPeriodId     卡片期间（入账期间）
     */
    public static boolean isSetAddUpYearDepreZero(Long bizPeriodId, Long endPeriodId, long assetBookStartPeriod, Long periodId,
                                                  long finCardPeriodId) {
        // A missing or zero business period, or a missing viewed period, never zeroes the value.
        if (bizPeriodId == null || periodId == null || bizPeriodId == 0L) {
            return false;
        }
        // The year is the period id divided by FaBizUtils.YEAR_PERIOD_L, so all periods of one
        // year share the same quotient.
        long year = periodId / FaBizUtils.YEAR_PERIOD_L;
        // 启用年度的期初卡片，本年累计折旧为录入值
        if (finCardPeriodId <= assetBookStartPeriod && year == assetBookStartPeriod / FaBizUtils.YEAR_PERIOD_L) {
            return false;
        }
        // A missing or zero end period counts as no end; otherwise the viewed period must come
        // before the end period. Zero then applies only when the business period lies in an
        // earlier year than the viewed period, and the same year gives false.
        boolean valid = endPeriodId == null || endPeriodId == 0L || periodId < endPeriodId;
        return valid && bizPeriodId / FaBizUtils.YEAR_PERIOD_L < year;
    }

    /**
     * 财务卡片 id -> 数据（key 为财务卡片 id），返回本年累计折旧应为 0 的财务卡片 id
     */
    public static List<Long> getAddupyeardepreSetZeroFinCardIdList(Map<Long, DynamicObject> id2FinCardMap) {
        List<Long> result = new ArrayList<>();
        // An empty map gives an empty list without any query.
        if (id2FinCardMap.isEmpty()) {
            return result;
        }
        String fields = "id,bizperiod,endperiod,period,assetbook.startperiod startperiod,assetbook.curperiod curperiod";
        // Only the map's keys are used. The book's start and current periods are read through the
        // assetbook reference, and the current period is passed as the viewed period.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", fields, new QFilter("id", "in", id2FinCardMap.keySet()).toArray())) {
            if (isSetAddUpYearDepreZero(card.getLong("bizperiod"), card.getLong("endperiod"), card.getLong("startperiod"),
                    card.getLong("curperiod"), card.getLong("period"))) {
                result.add(card.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 列表数据中本年累计折旧列的处理
     */
    public static void handleAddupYeardepreListField(DynamicObjectCollection rows, String formId) {
        if (rows.isEmpty()) {
            return;
        }
        // Any formId other than fa_card_fin reads the card id from finentry.fincard.
        String cardKey = "fa_card_fin".equals(formId) ? FIN_CARD_KEYS[0] : FIN_CARD_KEYS[1];
        Map<Long, DynamicObject> id2Row = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If any row lacks the card column, the method returns and nothing is zeroed, not even
            // rows already collected.
            if (!row.containsProperty(cardKey)) {
                return;
            }
            Object card = row.get(cardKey);
            // The column may hold the card object or its raw id.
            long cardId = card instanceof DynamicObject ? ((DynamicObject) card).getLong("id") : row.getLong(cardKey);
            // Rows with id 0 are skipped. When two rows share a card id, only the later row is
            // kept and zeroed.
            if (cardId != 0L) {
                id2Row.put(cardId, row);
            }
        }
        for (Long cardId : getAddupyeardepreSetZeroFinCardIdList(id2Row)) {
            DynamicObject row = id2Row.get(cardId);
            // Each of the three keys that the row has is set to zero; keys it lacks are skipped.
            for (String key : ADDUPYEARDEPRE_KEYS) {
                if (row.containsProperty(key)) {
                    row.set(key, BigDecimal.ZERO);
                }
            }
        }
    }
}
