/*
 * Lists exchange-rate types; each constant carries a string code that getValue returns as Object.
 */
package kd.fi.fa.business;

/**
 * 汇率类型：A 直接汇率
 */
public enum ExchangeTypeEnum {
    A("A");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
