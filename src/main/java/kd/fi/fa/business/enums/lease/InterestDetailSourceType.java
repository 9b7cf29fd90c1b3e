package kd.fi.fa.business.enums.lease;

/**
 * 计息明细行来源
 */
public enum InterestDetailSourceType {
    /** 付款计划 */
    A
}
