/*
 * Lists the ways an asset card can be created, one constant each.
 */
package kd.fi.fa.business;

/**
 * 卡片来源（建卡方式）
 */
public enum SourceFlagEnum {
    DISPATCH, SPLIT, INITLEASECONTRACT, LEASECONTRACT, DATAASSET, SCAN,
    // 采购、期初建卡（卡片上写入的来源，SourceFlagEnum.valueOf 须认得）
    PURCHASE, INITIAL
}
