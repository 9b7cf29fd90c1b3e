// Stand-in for the host platform (kd.bos): a summed number of a list column and how it is shown.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {

    private final BigDecimal value;
    private boolean groupingUsed;
    private boolean showSign;
    private boolean stripTrailingZeros = true;
    private int precision = 2;
    private String sign;

    public NumberPrecision(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        BigDecimal v = value.setScale(precision, java.math.RoundingMode.HALF_UP);
        String text = stripTrailingZeros ? v.stripTrailingZeros().toPlainString() : v.toPlainString();
        if (groupingUsed) {
            text = new java.text.DecimalFormat(stripTrailingZeros ? "#,##0.##########" : "#,##0." + "0".repeat(precision)).format(v);
        }
        return (showSign && sign != null ? sign : "") + text;
    }
}
