/*
 * Names the operation types for the asset operation log.
 */
package kd.fi.fa.business.enums.depre;

/**
 * 固定资产操作日志的操作类型
 */
public enum FaOperationOpTypeEnum {
    RESPLIT, UPGRADEGUIDECONFIRM
}
