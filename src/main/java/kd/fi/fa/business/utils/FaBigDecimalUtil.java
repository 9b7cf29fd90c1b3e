/*
 * Shared BigDecimal constant for 100, created once.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;

public class FaBigDecimalUtil {

    public static final BigDecimal HUNDRED = new BigDecimal(100);
}
