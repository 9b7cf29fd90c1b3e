/*
 * Enumerates the business states a physical card can be in.
 */
package kd.fi.fa.business;

/**
 * 实物卡片业务状态
 */
public enum BizStatusEnum {
    READY, SPLIT, MERGING, DELETE
}
