/*
 * Derives lease contract fields from the start and end dates and the annual discount rate. It
 * reads and writes through an IObjWrapper, so the same code serves a form model or a bare data
 * object. Lease months and depreciation months both come from calMonths. Exemption compares that
 * month count with twelve. The daily rate converts the annual rate by compounding.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.fi.fa.business.calc.IObjWrapper;

/**
 * 租赁合同自动计算字段：租赁期（月）、折旧期限（月）、是否豁免、日折现率
 */
public class LeaseContractCal {
    private static final String LEASE_START_DATE = "leasestartdate";
    private static final String LEASE_END_DATE = "leaseenddate";
    private static final String LEASE_MONTHS = "leasemonths";
    private static final String DEPRE_MONTHS = "depremonths";
    private static final String IS_EXEMPT = "isexempt";
    private static final String DISCOUNT_RATE = "discountrate";
    private static final String DAILY_DISCOUNT_RATE = "dailydiscountrate";

    // 租赁期不超过12个月的为短期租赁，豁免确认使用权资产和租赁负债
    private static final int SHORT_TERM_MONTHS = 12;
    private static final int DAYS_OF_YEAR = 365;
    private static final int RATE_SCALE = 10;

    /**
     * 租赁期（月）：租赁开始日至租赁结束日，不足一月按一月计
     */
    public static void setLeaseMonths(IObjWrapper wrapper) {
        wrapper.setValue(LEASE_MONTHS, calMonths(wrapper));
    }

    /**
     * 折旧期限（月）：使用权资产在租赁期内计提折旧
     */
    public static void setDepreMonths(IObjWrapper wrapper) {
        // Uses the same month count as the lease term.
        wrapper.setValue(DEPRE_MONTHS, calMonths(wrapper));
    }

    /**
     * 是否豁免：短期租赁豁免
     */
    public static void setIsExempt(IObjWrapper wrapper) {
        Date start = (Date) wrapper.getValue(LEASE_START_DATE);
        Date end = (Date) wrapper.getValue(LEASE_END_DATE);
        // Unlike the month setters, missing dates leave the exemption flag unchanged instead of
        // writing a value.
        if (start == null || end == null) {
            return;
        }
        // A lease of exactly 12 months is exempt; one that runs a day longer counts as 13 months
        // and is not.
        wrapper.setValue(IS_EXEMPT, calMonths(wrapper) <= SHORT_TERM_MONTHS);
    }

    /**
     * 日折现率(%) = ((1 + 年折现率)^(1/365) - 1) * 100
     */
    public static void setDailyDiscountRate(IObjWrapper wrapper) {
        BigDecimal discountRate = (BigDecimal) wrapper.getValue(DISCOUNT_RATE);
        if (discountRate == null) {
            discountRate = BigDecimal.ZERO;
        }
        // The rate field is a percentage, so 5 becomes 0.05. A missing rate gives a daily rate of
        // 0.
        double yearRate = discountRate.doubleValue() / 100;
        // Compounds the annual rate back to one day. For example, 1.05 to the power 1/365, minus
        // 1, is about 0.00013368, which is stored as about 0.013368 percent with 10 decimals.
        double dailyRate = Math.pow(1 + yearRate, 1.0 / DAYS_OF_YEAR) - 1;
        wrapper.setValue(DAILY_DISCOUNT_RATE, BigDecimal.valueOf(dailyRate * 100).setScale(RATE_SCALE, RoundingMode.HALF_UP));
    }

    private static int calMonths(IObjWrapper wrapper) {
        Date start = (Date) wrapper.getValue(LEASE_START_DATE);
        Date end = (Date) wrapper.getValue(LEASE_END_DATE);
        if (start == null || end == null) {
            return 0;
        }
        LocalDate startDay = toLocalDate(start);
        // The end date is inclusive, so counting runs to the day after it.
        LocalDate endNextDay = toLocalDate(end).plusDays(1);
        // An end date earlier than the start date gives 0 months.
        if (!endNextDay.isAfter(startDay)) {
            return 0;
        }
        int months = (int) ChronoUnit.MONTHS.between(startDay, endNextDay);
        // A partial month counts as a whole month. For example, starting on the 15th and ending on
        // the 20th two months later gives two whole months up to the 15th plus leftover days, so
        // 3. Starting on the 1st and ending on the last day of that month gives exactly 1.
        return startDay.plusMonths(months).isBefore(endNextDay) ? months + 1 : months;
    }

    private static LocalDate toLocalDate(Date date) {
        // The calendar day is taken through java.sql.Date, which uses the JVM default time zone.
        return new java.sql.Date(date.getTime()).toLocalDate();
    }
}
