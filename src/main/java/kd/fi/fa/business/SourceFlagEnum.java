package kd.fi.fa.business;

/**
 * 卡片来源（建卡方式）
 */
public enum SourceFlagEnum {
    DISPATCH, SPLIT, INITLEASECONTRACT, LEASECONTRACT, DATAASSET, SCAN
}
