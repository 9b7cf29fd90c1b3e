/*
 * Enumerates the business sources a clearing can come from.
 */
package kd.fi.fa.business.constants;

// 清理来源
public enum FaClearSourceEnum {
    ADDNEW, MERGE, SPLIT, INVENTORY_LOSS, DISPATCH, LEASE_TERMINATION
}
