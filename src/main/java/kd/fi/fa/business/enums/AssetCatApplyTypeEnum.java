/*
 * Lists asset category apply types; each constant carries a string code that getValue returns as
 * Object.
 */
package kd.fi.fa.business.enums;

/**
 * 资产类别适用类型：DATA 数据资产
 */
public enum AssetCatApplyTypeEnum {
    DATA("2");

    private final String value;

    AssetCatApplyTypeEnum(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
