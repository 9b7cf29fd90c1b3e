/*
 * Clearing business status, with a single constant, READY.
 */
package kd.fi.fa.business.enums;

// 清理业务状态
public enum ClearBizStatus {
    READY
}
