/*
 * Change mode type, with a single constant, REDUCE.
 */
package kd.fi.fa.business.enums.changemode;

// 变动方式类型
public enum ChangeModeTypeEnum {
    REDUCE
}
