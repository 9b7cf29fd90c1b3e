/*
 * Computes amounts on a financial asset card through an IObjWrapper and writes each one back: the
 * exchange rate, the original value from the foreign amount, the expected residual value, the net
 * worth and the net amount. Each setter reads its inputs by key, counts a missing number as zero,
 * stores its result under its own key and returns it. Because later setters read what earlier ones
 * stored, the calls must run in order. setCurrencyRate comes before setPurOriginalValue.
 * setPreResidualVal and setNetWorth both read originalval, and setNetAmount reads the networth
 * stored by setNetWorth. Amounts are rounded half-up to the currency's amount precision, or to two
 * places when it is unknown.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.ExchangeTypeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.utils.FaUtils;

/**
 * 财务卡片金额计算
 * <pre>
 * 原值 = 原币金额 × 汇率
 * 净值 = 原值 - 累计折旧
 * 净额 = 净值 - 减值准备
 * 预计净残值 = 原值 × 净残值率 / 100
 * </pre>
 */
public class FinCardCalc {

    /**
     * Scale used when the currency is null or has no amtprecision property.
     */
    private static final int DEFAULT_PRECISION = 2;

    public static BigDecimal setPurOriginalValue(IObjWrapper obj) {
        BigDecimal originalAmount = getBigDecimal(obj, "originalamount");
        BigDecimal currencyRate = getBigDecimal(obj, "currencyrate");
        // Example: 1000.005 × 6.5 = 6500.0325, rounded to 6500.03 at precision 2. The scale comes
        // from basecurrency, so a missing base currency still gives two places.
        BigDecimal originalVal = originalAmount.multiply(currencyRate)
                .setScale(getAmtPrecision((DynamicObject) obj.getValue("basecurrency")), RoundingMode.HALF_UP);
        obj.setValue("originalval", originalVal);
        return originalVal;
    }

    /**
     * 按账簿汇率表取原币到本位币在入账日期的直接汇率
     *
     * @return 原币是否为本位币（汇率为1）
     */
    public static boolean setCurrencyRate(IObjWrapper obj) {
        DynamicObject currency = (DynamicObject) obj.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) obj.getValue("basecurrency");
        // When the currencies are the same or either one is missing, the rate is fixed at 1 and
        // true is returned, so the amount counts as already in base currency.
        if (currency == null || baseCurrency == null || currency.getPkValue().equals(baseCurrency.getPkValue())) {
            obj.setValue("currencyrate", BigDecimal.ONE);
            return true;
        }
        DynamicObject assetBook = (DynamicObject) obj.getValue("assetbook");
        Date accountDate = (Date) obj.getValue("finaccountdate");
        // Without a book or an account date there is nothing to look up; the card's existing rate
        // is left unchanged and false is returned.
        if (assetBook == null || accountDate == null) {
            return false;
        }
        long exchangeTableId = assetBook.getLong("exchangetable");
        // An id of 0 means the book has no exchange table linked.
        if (exchangeTableId == 0L) {
            return false;
        }
        BigDecimal rate = FaUtils.getExrate(exchangeTableId, currency.getLong("id"), baseCurrency.getLong("id"),
                accountDate, (String) ExchangeTypeEnum.A.getValue());
        // A null, zero or negative rate is ignored and the previous currencyrate stays. The result
        // is false either way, since the currencies differ.
        if (rate != null && rate.compareTo(BigDecimal.ZERO) > 0) {
            obj.setValue("currencyrate", rate);
        }
        return false;
    }

    /**
     * @param fromPolicy 是否按账簿和资产类别取资产政策的净残值率（同时写回卡片），否则用卡片上的净残值率
     * @return 预计净残值；找不到资产政策时为 null
     */
    public static BigDecimal setPreResidualVal(IObjWrapper obj, boolean fromPolicy, DynamicObject baseCurrency) {
        BigDecimal residualRate;
        if (fromPolicy) {
            DynamicObject assetBook = (DynamicObject) obj.getValue("assetbook");
            DynamicObject assetCat = (DynamicObject) obj.getValue("assetcat");
            if (assetBook == null || assetCat == null) {
                // Null here means no policy could be looked up; netresidualvalrate and
                // preresidualval keep their old values.
                return null;
            }
            DynamicObject policy = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), assetCat.getPkValue());
            if (policy == null) {
                return null;
            }
            residualRate = policy.getBigDecimal("netresidualvalrate");
            // A policy with no rate counts as 0%, and the rate is copied onto the card before it
            // is used.
            residualRate = residualRate == null ? BigDecimal.ZERO : residualRate;
            obj.setValue("netresidualvalrate", residualRate);
        } else {
            residualRate = getBigDecimal(obj, "netresidualvalrate");
        }
        // The rate is a percentage: an original value of 12000 at rate 5 gives 12000 × 5 / 100 =
        // 600.00 at precision 2. Rounding follows the baseCurrency argument, not the card's
        // basecurrency field.
        BigDecimal preResidualVal = getBigDecimal(obj, "originalval").multiply(residualRate)
                .divide(FaBigDecimalUtil.HUNDRED, getAmtPrecision(baseCurrency), RoundingMode.HALF_UP);
        obj.setValue("preresidualval", preResidualVal);
        return preResidualVal;
    }

    public static BigDecimal setNetWorth(IObjWrapper obj) {
        // Not rounded; the scale follows the scales of the operands.
        BigDecimal netWorth = getBigDecimal(obj, "originalval").subtract(getBigDecimal(obj, "accumdepre"));
        obj.setValue("networth", netWorth);
        return netWorth;
    }

    public static BigDecimal setNetAmount(IObjWrapper obj) {
        // Reads networth as stored, so setNetWorth must run first to get a fresh value.
        BigDecimal netAmount = getBigDecimal(obj, "networth").subtract(getBigDecimal(obj, "decval"));
        obj.setValue("netamount", netAmount);
        return netAmount;
    }

    private static BigDecimal getBigDecimal(IObjWrapper obj, String key) {
        Object value = obj.getValue(key);
        // A missing value counts as zero; a value that is not a BigDecimal fails the cast.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private static int getAmtPrecision(DynamicObject currency) {
        if (currency == null || !currency.containsProperty("amtprecision")) {
            return DEFAULT_PRECISION;
        }
        return currency.getInt("amtprecision");
    }
}
