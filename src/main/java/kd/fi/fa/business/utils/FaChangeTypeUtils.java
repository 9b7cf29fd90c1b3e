/*
 * Recognizes the system-preset change type whose number is SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 变更类型
 */
public class FaChangeTypeUtils {

    /** 系统预置的变更类型：折旧方法变更（变更后为工作量法） */
    public static final String SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD = "FACHG_DEPREMETHOD_WORKLOAD";

    /**
     * A null type returns false. A user-defined type with the same number also returns false,
     * because issystem must be set.
     */
    public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeType) {
        return changeType != null && changeType.getBoolean("issystem")
                && SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD.equals(changeType.getString("number"));
    }
}
