// Stand-in for the host platform (kd.bos): org units, their views (bos_org_structure) and relations across views (bos_org_relation), from the data held.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs of view toViewType related to the org of view fromViewType. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        return related(fromViewType, toViewType, orgId, false, includeSelf);
    }

    /** The orgs of view fromViewType related to the org of view toViewType. */
    public static List<Long> getFromOrgs(String toViewType, long toOrgId, String fromViewType, boolean includeSelf) {
        return related(fromViewType, toViewType, toOrgId, true, includeSelf);
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return related(param.getFromViewType(), param.getToViewType(), param.getOrgId(),
                "fromorg".equals(param.getDirectViewType()), param.isIncludeSelf());
    }

    /** All orgs placed in a structure of the view type (only enabled ones unless includeDisabled). */
    public static List<Long> getAllOrgByViewNumber(String viewType, boolean includeDisabled) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id,org.enable",
                new QFilter[]{new QFilter("view.treetype", "=", viewType)}, "longnumber")) {
            if (includeDisabled || !Boolean.FALSE.equals(row.get("org.enable"))) {
                ids.add(row.getLong("org.id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The company of an org: the org itself or its nearest parent in the admin view ("01") flagged iscompany. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<Long, Long> parents = parents("01");
        Set<Long> seen = new HashSet<>();
        Map<String, Object> company = new HashMap<>();
        for (Long id = orgId; id != null && id != 0L && seen.add(id); id = parents.get(id)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name,iscompany",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (org != null && org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    static List<Long> related(String fromViewType, String toViewType, long orgId, boolean wantFrom, boolean includeSelf) {
        String given = wantFrom ? "toorg" : "fromorg";
        String wanted = wantFrom ? "fromorg.id" : "toorg.id";
        List<Long> result = new ArrayList<>();
        if (includeSelf && QueryServiceHelper.exists("bos_org_structure", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("view.treetype", "=", wantFrom ? fromViewType : toViewType)})) {
            result.add(orgId);
        }
        QFilter[] filters = {new QFilter(given, "=", orgId), new QFilter("fromviewtype", "=", fromViewType),
                new QFilter("toviewtype", "=", toViewType)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", wanted, filters, "id")) {
            Long id = row.getLong(wanted);
            if (!result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** org id → parent org id in the structures of a view type (the default structure wins). */
    static Map<Long, Long> parents(String viewType) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id,parent.id,view.isdefault",
                new QFilter[]{new QFilter("view.treetype", "=", viewType)})) {
            if (row.getBoolean("view.isdefault") || !parents.containsKey(row.getLong("org.id"))) {
                parents.put(row.getLong("org.id"), row.getLong("parent.id"));
            }
        }
        return parents;
    }
}
