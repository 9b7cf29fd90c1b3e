package kd.fi.fa.business.enums.lease;

/**
 * 付款频率
 */
public enum PayFrequency {
    /** 一次性 */
    F
}
