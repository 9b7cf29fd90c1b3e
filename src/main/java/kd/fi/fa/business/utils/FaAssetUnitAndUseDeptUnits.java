/*
 * Returns false when both the asset unit and the org are null, or when the department id is null;
 * otherwise the department must be in the child organization set of whichever unit applies.
 */
package kd.fi.fa.business.utils;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaAssetUnitAndUseDeptUnits {

    /**
     * 使用部门须为资产组织（没有时取核算组织）或其下级行政组织
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long useDeptId) {
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        if (unit == null || useDeptId == null) {
            return false;
        }
        return FaFormPermissionUtil.getChildOrgId("01", Collections.singleton(unit.getLong("id")), true).contains(useDeptId);
    }
}
