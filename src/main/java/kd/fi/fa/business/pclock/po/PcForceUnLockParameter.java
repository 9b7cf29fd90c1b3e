/*
 * Mutable holder for the three filter values that PcLockUtils.forceUnlock reads; each starts as
 * null and is passed unchanged into an equality or in filter.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Set;

/**
 * 期末结账锁强制解锁参数：被锁实体、锁用途、被锁数据的 masterid
 */
public class PcForceUnLockParameter {
    private String lockedEntityName;
    private String usePurpose;
    /**
     * Matched against lockedmasterid of each lock row; the set is stored as given, not copied.
     */
    private Set<Long> lockedMasterIds;

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public Set<Long> getLockedMasterIds() {
        return lockedMasterIds;
    }

    public void setLockedMasterIds(Set<Long> lockedMasterIds) {
        this.lockedMasterIds = lockedMasterIds;
    }
}
