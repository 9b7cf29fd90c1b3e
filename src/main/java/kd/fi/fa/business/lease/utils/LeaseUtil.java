/*
 * Shared lease-contract helpers: amount rounding, planned pay dates, a lookup of the payment-rule
 * row in force on a date, and two upgrade routines that fill in periods. Each upgrade routine
 * loads every rent settlement or interest detail. It finds the period containing a date, using the
 * period type of the book found for the contract's org, and saves only the records whose period
 * differs.
 */
package kd.fi.fa.business.lease.utils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同公共方法
 */
public class LeaseUtil {

    /** 付款时点：期初 */
    private static final String PAY_POINT_BEGIN = "A";

    public static RoundingMode getRoundingMode4CalAmount() {
        return RoundingMode.HALF_UP;
    }

    /**
     * 计划付款日：期初付款取区间起始日，否则取区间截止日，再加相对付款天数
     */
    public static Date calPlanPayDate(Date startDate, Date endDate, String payPoint, int relativePayDate) {
        // Any pay point other than A, including null, uses the end date. The offset is added in
        // days, for example 5 gives a date five days after the base date, and a negative value
        // moves it earlier.
        Date baseDate = PAY_POINT_BEGIN.equals(payPoint) ? startDate : endDate;
        return DateUtil.addDay(baseDate, relativePayDate);
    }

    /**
     * 合同付款规则中，付款项目相同且日期在规则起止日期内的行
     */
    public static DynamicObject getPayRuleRow(DynamicObject leaseContract, long payItemId, Date date) {
        for (DynamicObject row : leaseContract.getDynamicObjectCollection("payruleentryentity")) {
            Date startDate = row.getDate("startdate");
            Date endDate = row.getDate("enddate");
            // A null start or end date leaves that side open. Both bounds are inclusive and
            // compared by calendar day.
            boolean inRange = (startDate == null || DateUtil.compareShortDate(startDate, date) <= 0)
                    && (endDate == null || DateUtil.compareShortDate(date, endDate) <= 0);
            // The first matching row in entry order wins; overlapping rows after it are never
            // returned.
            if (row.getLong("payitem_id") == payItemId && inRange) {
                return row;
            }
        }
        return null;
    }

    /**
     * 租金结算单：按结算日期补齐摊销期间
     */
    public static void upgradeRentSettlePeriod() {
        List<DynamicObject> changed = new ArrayList<>();
        // Every settlement is loaded with no filter, and all changed ones are saved in one call at
        // the end.
        for (DynamicObject settle : BusinessDataServiceHelper.load("fa_lease_rent_settle", "", new QFilter[0])) {
            DynamicObject period = getPeriod(settle.getDynamicObject("leasecontract"), settle.getDate("bizdate"));
            // Only records whose stored period differs are collected, so unchanged records are not
            // saved again.
            if (period != null && settle.getLong("amortizationperiod_id") != period.getLong("id")) {
                settle.set("amortizationperiod", period.getLong("id"));
                changed.add(settle);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 计息明细表：按明细日期补齐期间
     */
    public static void upgradeLeaseInterestDetailPeriod() {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load("fa_interest_detail", "", new QFilter[0])) {
            // A detail is saved once if any of its rows changed.
            boolean isChanged = false;
            for (DynamicObject row : detail.getDynamicObjectCollection("detailentry")) {
                DynamicObject period = getPeriod(detail.getDynamicObject("leasecontract"), row.getDate("date"));
                if (period != null && row.getLong("period_id") != period.getLong("id")) {
                    row.set("period", period.getLong("id"));
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(detail);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * Returns null when the contract, the date or the book is missing, so callers leave that
     * record as it is.
     */
    private static DynamicObject getPeriod(DynamicObject leaseContract, Date date) {
        if (leaseContract == null || date == null) {
            return null;
        }
        // Only the period type is read from the book that FaBizUtils returns for the contract's
        // organization.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(leaseContract.getLong("org_id"), "periodtype");
        return mainBook == null ? null : PeriodUtil.getPeriodByDate(date, "id", mainBook.getLong("periodtype"));
    }
}
