// Stand-in for the host platform (kd.bos): org relations across views, from the data held (bos_org_relation).
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {

    /** The orgs of view fromViewType related to the org of view toViewType (the org itself not included); viewId 0 = any structure. */
    public static List<Long> getFromOrgs(String toViewType, long toOrgId, String fromViewType, long viewId) {
        return OrgUnitServiceHelper.related(fromViewType, toViewType, toOrgId, true, false);
    }
}
