/*
 * Builds the lists of organization ids that the current user holds a given permission on in the
 * "fa" app, and turns them into combo items for dropdowns. Each list starts from the permission
 * service result and is then narrowed in one of two ways: to organizations that own an asset book,
 * or to organizations in one organization-structure view, optionally leaves only. The result keeps
 * the order of the permission list. The combo methods pass these id lists to one builder that
 * reads names from the database. Nothing is cached, so every call runs its queries again.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限：有权限的核算组织（有资产账簿的组织）、资产组织（资产单元），及其下拉项
 */
public class FaPermissionUtils {

    private static final String APP_ID = "fa";
    /** 查看权限 */
    private static final String PERM_VIEW = "47156aff000000ac";
    /** 组织视图：核算组织 */
    private static final String VIEW_ACCT = "10";
    /** 组织视图：资产组织 */
    private static final String VIEW_ASSET = "09";

    // ---------- 有权限的组织 ----------

    private static List<Long> getPermOrgs(String entityId, String permItemId) {
        // The current user, the "fa" app, the entity and the permission item decide the set. The
        // order of this list is the order of every permission-based list returned below.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), APP_ID, entityId, permItemId).getHasPermOrgs();
    }

    /** 有资产账簿（onlyEnable 时为已启用账簿）且有权限的组织 */
    private static List<Long> getBookPermOrgs(String entityId, String permItemId, boolean onlyEnable) {
        // With onlyEnable false the list stays empty, so every asset book row counts. With true,
        // only books with enable = 1 and status C count.
        List<QFilter> filters = new ArrayList<>(2);
        if (onlyEnable) {
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", "C"));
        }
        // A set, so an organization owning several books appears once.
        Set<Long> bookOrgs = QueryServiceHelper.query("fa_assetbook", "org", filters.toArray(new QFilter[0])).stream()
                .map(v -> v.getLong("org")).collect(Collectors.toSet());
        // Keeps only permitted organizations that own a qualifying book. Book organizations the
        // user has no permission on are never added, because the stream runs over the permission
        // list.
        return getPermOrgs(entityId, permItemId).stream().filter(bookOrgs::contains).collect(Collectors.toList());
    }

    /** 组织视图中的组织且有权限 */
    private static List<Long> getViewPermOrgs(String entityId, String permItemId, String viewType, boolean onlyLeaf) {
        // The view is read in full first, then intersected with the permission list in permission
        // order.
        Set<Long> viewOrgs = getViewOrgs(viewType, onlyLeaf);
        return getPermOrgs(entityId, permItemId).stream().filter(viewOrgs::contains).collect(Collectors.toList());
    }

    /**
     * A leaf is an organization that never appears as the parent of another row in the same view.
     * Example: rows A (parent 0), B (parent A) and C (parent A) give orgs {A, B, C} and parents
     * {0, A}, so the leaves are {B, C}.
     */
    private static Set<Long> getViewOrgs(String viewType, boolean onlyLeaf) {
        // Insertion order follows the query rows; only membership is used by the callers shown.
        Set<Long> orgs = new LinkedHashSet<>();
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter("view.treetype", "=", viewType).toArray())) {
            orgs.add(row.getLong("org"));
            parents.add(row.getLong("parent"));
        }
        if (onlyLeaf) {
            // Must run after every row is read, since a parent may come after its child in the
            // result.
            orgs.removeAll(parents);
        }
        return orgs;
    }

    public static List<Long> getAllBookAndPermissionOrgs(String entityId) {
        return getBookPermOrgs(entityId, PERM_VIEW, false);
    }

    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId) {
        return getAllBookAndPermissionOrgs(entityId);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId) {
        return getAllEnableBookAndPermissionOrgs(entityId, PERM_VIEW);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId, String permItemId) {
        return getBookPermOrgs(entityId, permItemId, true);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId) {
        return getAllEnableBookAndPermissionOrgs(entityId, PERM_VIEW);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permItemId) {
        return getAllEnableBookAndPermissionOrgs(entityId, permItemId);
    }

    public static List<Long> getAllPermissionAsseUnits(String entityId) {
        return getViewPermOrgs(entityId, PERM_VIEW, VIEW_ASSET, false);
    }

    public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String entityId) {
        return getAllPermissionAsseUnits(entityId);
    }

    public static List<Long> getAllPermissionAssetUnitsV2(String pageId, String entityId, String permItemId) {
        return getViewPermOrgs(entityId, permItemId, VIEW_ASSET, false);
    }

    /** 不区分单据的有权限的资产组织 */
    public static List<Long> getAllPermissionAssetunits(String pageId, String permItemId) {
        // The entity id is passed as null, so the permission check is not tied to one bill type.
        return getViewPermOrgs(null, permItemId, VIEW_ASSET, false);
    }

    public static List<Long> getViewPermissionLeafAssetUnit(String entityId) {
        return getViewPermOrgs(entityId, PERM_VIEW, VIEW_ASSET, true);
    }

    public static List<Long> getViewPermissionLeafAssetUnitV2(String pageId, String entityId) {
        return getViewPermissionLeafAssetUnit(entityId);
    }

    public static List<Long> getViewPermissionLeafOrg(String entityId) {
        return getViewPermOrgs(entityId, PERM_VIEW, VIEW_ACCT, true);
    }

    public static List<Long> getViewPermissionLeafOrgV2(String pageId, String entityId) {
        return getViewPermissionLeafOrg(entityId);
    }

    public static List<Long> getPermissionLeafOrgIds(String entityId, String permItemId, String viewType) {
        return getViewPermOrgs(entityId, permItemId, viewType, true);
    }

    public static List<Long> getPermissionLeafOrgIdsV2(String pageId, String entityId, String permItemId, String viewType) {
        return getPermissionLeafOrgIds(entityId, permItemId, viewType);
    }

    public static List<Long> getLeafOrgs(List<Long> orgIds, String viewType) {
        // No permission check here: the caller's ids are only filtered to leaves of the view,
        // keeping the caller's order.
        Set<Long> leafOrgs = getViewOrgs(viewType, true);
        return orgIds.stream().filter(leafOrgs::contains).collect(Collectors.toList());
    }

    public static boolean checkOrgIsLeaf(Long orgId, String viewType) {
        // Loads the whole view on each call. An org outside the view, or a null id, gives false.
        return getViewOrgs(viewType, true).contains(orgId);
    }

    /** 默认组织：当前组织在范围内时取当前组织，否则取第一个 */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        // Example: orgIds [5, 8] with current org 8 gives 8. With current org 3 it gives 5, and an
        // empty list gives null.
        Long curOrgId = RequestContext.get().getOrgId();
        if (orgIds.contains(curOrgId)) {
            return curOrgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    // ---------- 下拉项 ----------

    public static List<ComboItem> getAllBookAndPermissionOrgsCombos(String entityId) {
        return getOrgCombos(getAllBookAndPermissionOrgs(entityId));
    }

    public static List<ComboItem> getAllBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
        return getAllBookAndPermissionOrgsCombos(entityId);
    }

    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombos(String entityId) {
        return getOrgCombos(getAllEnableBookAndPermissionOrgs(entityId));
    }

    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
        return getAllEnableBookAndPermissionOrgsCombos(entityId);
    }

    public static List<ComboItem> getAllPermissionAssetUnitCombos(String entityId) {
        return getOrgCombos(getAllPermissionAsseUnits(entityId));
    }

    public static List<ComboItem> getAllPermissionAssetUnitCombosV2(String pageId, String entityId) {
        return getAllPermissionAssetUnitCombos(entityId);
    }

    public static List<ComboItem> getAllPermissionOrgsCombos(String entityId) {
        // Uses the accounting view at all levels, without requiring an asset book, unlike
        // getAllBookAndPermissionOrgsCombos.
        return getOrgCombos(getViewPermOrgs(entityId, PERM_VIEW, VIEW_ACCT, false));
    }

    public static List<ComboItem> getAllPermissionOrgsCombosV2(String pageId, String entityId) {
        return getAllPermissionOrgsCombos(entityId);
    }

    public static List<ComboItem> getLeafOrgCombos(List<Long> orgIds) {
        return getOrgCombos(getLeafOrgs(orgIds, VIEW_ACCT));
    }

    public static List<ComboItem> getLeafAssetUnitCombos(List<Long> orgIds) {
        return getOrgCombos(getLeafOrgs(orgIds, VIEW_ASSET));
    }

    /**
     * Same combo builder, applied to depreciation-use records instead of organizations.
     */
    public static List<ComboItem> getDepreuses(List<Long> depreuseIds) {
        return getCombos("fa_depreuse", depreuseIds);
    }

    private static List<ComboItem> getOrgCombos(List<Long> orgIds) {
        return getCombos("bos_org", orgIds);
    }

    /** 按编码排序的下拉项：名称 / id */
    private static List<ComboItem> getCombos(String entityName, List<Long> ids) {
        // The capacity is only a hint: ids with no matching record produce no item.
        List<ComboItem> items = new ArrayList<>(ids.size());
        // Rows come back sorted by number, not in the order of ids. Each item shows the name and
        // carries the id as a string.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,name", new QFilter("id", "in", ids).toArray(), "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(row.getString("name")));
            item.setValue(row.getString("id"));
            items.add(item);
        }
        return items;
    }
}
