/*
 * Forecasts depreciation period by period for the current financial cards of one organization and
 * depreciation use, without saving anything. predictPeriodDepe reads the asset book's current
 * period, period type and amount precision. getPeriods picks the non-adjusting periods from the
 * current (or next) period up to the end period, and getCards loads the cards. predictCard steps
 * each card through those periods, carrying accumulated depreciation, year-to-date depreciation
 * and used periods or days forward in local variables. All results go into one map keyed by org,
 * depreciation use and period id, then by asset number.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaCardVersion2Utils;

/**
 * 折旧计提（预测）：按财务卡片当前数据逐期计提
 * <pre>
 * 可折旧额 = 原值 - 累计折旧 - 减值准备 - 预计净残值
 * 平均年限法：本期折旧 = 可折旧额 / 剩余期间数；入账当期不提折旧
 * 按日折旧法（51）：本期折旧 = 可折旧额 / 剩余天数 × 本期折旧天数（自入账日起）
 * 工作量法（5）的卡片无法预测，不计提
 * </pre>
 */
public class DailyDepreImpl {

    /**
     * The depreciation method type is aliased as methodtype so each row can be checked for the
     * workload (5) and daily (51) methods.
     */
    private static final String CARD_FIELDS = "id,number,originalval,accumdepre,decval,preresidualval,preusingamount,"
            + "depredamount,addupyeardepre,depremethod.type methodtype,period,finaccountdate";

    /** 是否包含未审核的财务卡片 */
    private final boolean includeUnaudited;
    private final String finEntityName;

    public DailyDepreImpl(Boolean includeUnaudited, String finEntityName) {
        // A null flag counts as false, so by default only cards in status C are read.
        this.includeUnaudited = Boolean.TRUE.equals(includeUnaudited);
        this.finEntityName = finEntityName;
    }

    /**
     * 从账簿当前期间起逐期预测折旧，直到截止期间
     *
     * @param endPeriod      预测截止期间
     * @param eachPeriod     true 返回每个期间的结果，false 只返回截止期间的结果
     * @param fromNextPeriod true 从当前期间的下一期开始（当前期间已计提）
     * @param numbers        资产编码，为空时为账簿的全部卡片
     * @return key：核算组织id_折旧用途id_期间id，value：资产编码 -> 本期折旧 monthdepre、本年累计折旧 addupyeardepre、
     * 原值 originalval、本期折旧期数（天数）addidepreamount、累计折旧 accumdepre、已折旧期间数（天数）depredamount
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(long orgId, long depreUseId, DynamicObject endPeriod,
            boolean eachPeriod, boolean fromNextPeriod, Set<String> numbers) {
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook",
                "curperiod,periodtype,basecurrency.amtprecision amtprecision",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        // A missing book or end period gives an empty map.
        if (book == null || endPeriod == null) {
            return result;
        }
        List<DynamicObject> periods = getPeriods(book.getLong("periodtype"), book.getLong("curperiod"),
                endPeriod.getLong("id"), fromNextPeriod);
        // The base currency precision governs the rounding of every forecast amount.
        int precision = book.getInt("amtprecision");
        for (DynamicObject card : getCards(orgId, depreUseId, numbers)) {
            if ("5".equals(card.getString("methodtype"))) {
                continue;
            }
            // The key prefix is completed with each period id; for example, 1001_2_ plus 3003
            // gives 1001_2_3003.
            predictCard(card, periods, precision, eachPeriod, orgId + "_" + depreUseId + "_", result);
        }
        return result;
    }

    private void predictCard(DynamicObject card, List<DynamicObject> periods, int precision, boolean eachPeriod,
            String keyPrefix, Map<String, Map<String, Map<String, Object>>> result) {
        boolean byDay = "51".equals(card.getString("methodtype"));
        BigDecimal originalVal = nvl(card.getBigDecimal("originalval"));
        BigDecimal accumDepre = nvl(card.getBigDecimal("accumdepre"));
        BigDecimal yearDepre = nvl(card.getBigDecimal("addupyeardepre"));
        BigDecimal depredAmount = nvl(card.getBigDecimal("depredamount"));
        BigDecimal preUsingAmount = nvl(card.getBigDecimal("preusingamount"));
        // Impairment and expected residual value are never depreciated, so they are taken off the
        // depreciable base in every period.
        BigDecimal unDepreciable = nvl(card.getBigDecimal("decval")).add(nvl(card.getBigDecimal("preresidualval")));
        Date accountDate = card.getDate("finaccountdate");
        // The period the card was entered in; straight-line forecasting takes no depreciation in
        // it.
        long addPeriodId = card.getLong("period");
        for (int i = 0; i < periods.size(); i++) {
            DynamicObject period = periods.get(i);
            // Period number 1 starts a new year, so the year total restarts before this period's
            // amount is added.
            if (period.getInt("periodnumber") == 1) {
                yearDepre = BigDecimal.ZERO;
            }
            // Expected usage minus what is used so far: periods, or days for the daily method.
            BigDecimal remaining = preUsingAmount.subtract(depredAmount);
            BigDecimal used = BigDecimal.ZERO;
            if (byDay) {
                // Daily method: days from the account date to the period end, capped at the
                // remaining days and never negative. Example: a 31-day period, an account date on
                // day 20 and 100 days left give 12.
                used = BigDecimal.valueOf(daysToDepre(period, accountDate)).min(remaining.max(BigDecimal.ZERO));
            } else if (period.getLong("id") != addPeriodId && remaining.signum() > 0) {
                used = BigDecimal.ONE;
            }
            BigDecimal monthDepre = BigDecimal.ZERO;
            if (used.signum() > 0) {
                BigDecimal depreciable = originalVal.subtract(accumDepre).subtract(unDepreciable);
                // When this period uses everything that remains, the whole depreciable amount is
                // taken, so the card ends exactly at its residual value. Otherwise the share
                // used/remaining is taken, e.g. 9000 × 1 / 36 = 250.00.
                monthDepre = used.compareTo(remaining) == 0 ? depreciable
                        : depreciable.multiply(used).divide(remaining, precision, RoundingMode.HALF_UP);
                // Rescaled because the full-amount branch keeps the scale of the operands.
                monthDepre = monthDepre.setScale(precision, RoundingMode.HALF_UP);
            }
            accumDepre = accumDepre.add(monthDepre);
            yearDepre = yearDepre.add(monthDepre);
            depredAmount = depredAmount.add(used);
            // When only the final period is wanted, the running totals still advance through the
            // earlier periods, but only the last period's row is written.
            if (!eachPeriod && i < periods.size() - 1) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(8);
            row.put("monthdepre", monthDepre);
            row.put("addupyeardepre", yearDepre);
            row.put("originalval", originalVal);
            row.put("addidepreamount", used);
            row.put("accumdepre", accumDepre);
            row.put("depredamount", depredAmount);
            // Rows from different cards for the same period share one inner map; a repeated asset
            // number overwrites the earlier row.
            result.computeIfAbsent(keyPrefix + period.getLong("id"), k -> new HashMap<>()).put(card.getString("number"), row);
        }
    }

    /**
     * 期间内自入账日起的天数
     */
    private static long daysToDepre(DynamicObject period, Date accountDate) {
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        // Days count from the account date when it falls after the period start. The period's
        // begin and end dates must be present.
        if (accountDate != null && accountDate.after(begin)) {
            begin = accountDate;
        }
        if (begin.after(end)) {
            return 0;
        }
        // Both ends are counted: 1 to 31 January is a difference of 30 days, plus 1, giving 31.
        return TimeUnit.MILLISECONDS.toDays(end.getTime() - begin.getTime()) + 1;
    }

    /**
     * Walks the period type's non-adjusting periods in start-date order and collects them from the
     * current period (or the one after it) through the end period. If the current period is never
     * found, the result is empty. If the end period comes before the current one, the loop stops
     * there before collecting anything.
     */
    private List<DynamicObject> getPeriods(long periodTypeId, long curPeriodId, long endPeriodId, boolean fromNextPeriod) {
        DynamicObjectCollection all = QueryServiceHelper.query("bd_period", "id,periodnumber,begindate,enddate",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("isadjustperiod", "=", Boolean.FALSE)},
                "begindate");
        List<DynamicObject> periods = new ArrayList<>(all.size());
        boolean started = false;
        for (DynamicObject period : all) {
            long id = period.getLong("id");
            if (id == curPeriodId) {
                started = true;
                if (fromNextPeriod) {
                    // When the current period is also the end period and is skipped, the list is
                    // empty.
                    if (id == endPeriodId) {
                        break;
                    }
                    continue;
                }
            }
            if (started) {
                periods.add(period);
            }
            if (id == endPeriodId) {
                break;
            }
        }
        return started ? periods : new ArrayList<>(0);
    }

    private DynamicObjectCollection getCards(long orgId, long depreUseId, Set<String> numbers) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", depreUseId));
        // Only the current version of each card, marked by the maximum end period.
        filters.add(new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD));
        if (!includeUnaudited) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        // A null or empty set means every card of the book.
        if (numbers != null && !numbers.isEmpty()) {
            filters.add(new QFilter("number", "in", numbers));
        }
        return QueryServiceHelper.query(finEntityName, CARD_FIELDS, filters.toArray(new QFilter[0]));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
