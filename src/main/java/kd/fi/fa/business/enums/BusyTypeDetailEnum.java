/*
 * Distinguishes changes to physical data, financial data, or both.
 */
package kd.fi.fa.business.enums;

/**
 * 业务类型明细：实物变动、财务变动、实物及财务变动
 */
public enum BusyTypeDetailEnum {
    REAL_CHG, FIN_CHG, REAL_FIN_CHG
}
