package kd.fi.fa.business.enums.depre;

/**
 * 操作日志的执行状态
 */
public enum FaOperationStatusEnum {
    /** 失败 */
    FAILED
}
