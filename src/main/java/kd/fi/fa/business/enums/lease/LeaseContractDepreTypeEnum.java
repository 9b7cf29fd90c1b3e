/*
 * Lists depreciation methods for lease contracts; each constant holds a string code that getValue
 * returns as an Object.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同折旧方式：DAY 按日折旧
 */
public enum LeaseContractDepreTypeEnum {
    DAY("2");

    private final String value;

    LeaseContractDepreTypeEnum(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
