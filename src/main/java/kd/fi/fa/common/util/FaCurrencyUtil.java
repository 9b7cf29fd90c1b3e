/*
 * Rounds an amount to the amount precision of a currency record.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class FaCurrencyUtil {

    // 按币别金额精度四舍五入
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        if (currency == null || amount == null) {
            return amount;
        }
        // Example with amtprecision 2: 1.005 becomes 1.01 and 1.004 becomes 1.00.
        return amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
