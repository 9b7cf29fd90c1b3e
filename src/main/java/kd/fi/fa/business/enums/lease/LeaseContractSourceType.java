package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源：新增合同从初始确认日起计息，其余从系统切换日起
 */
public enum LeaseContractSourceType {
    /** 新增 */
    A
}
