/*
 * Static helpers for basedata pickers and for defaulting a department. Two of them add an id
 * filter to the picker's list filters through getQFilters, built from child orgs under the admin
 * view or from orgs found for an asset unit. getUseDeptByUsePerson writes a department into the
 * model instead.
 */
package kd.fi.fa.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 部门、组织F7的过滤
 */
public class FaF7DeptUtils {

    /** 组织视图：行政组织 */
    private static final String VIEW_ADMIN = "01";

    /**
     * 使用部门F7：资产组织（没有时取核算组织）及其下级行政组织
     */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        // The asset unit takes precedence over the org; with neither set, no filter is added.
        DynamicObject parent = assetUnit != null ? assetUnit : org;
        if (parent == null) {
            return;
        }
        // Departments are limited to the ids that getChildOrgId returns for the parent under the
        // admin view.
        Set<Long> deptIds = FaFormPermissionUtil.getChildOrgId(VIEW_ADMIN, Collections.singleton(parent.getLong("id")), true);
        getQFilters(evt).add(new QFilter("id", "in", deptIds));
    }

    public static void setBaseDataSingleSelect(BasedataEdit edit) {
        // The listener makes every later opening of this picker single-select.
        edit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false));
    }

    /**
     * 核算组织F7：只显示委托给所选资产组织的核算组织
     */
    public static void orgDelegateAssetUnit(BeforeF7SelectEvent evt, IDataModel model) {
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        // With no asset unit chosen, no filter is added; otherwise only the ids returned by
        // getFromOrgs are offered.
        if (assetUnit == null) {
            return;
        }
        List<Long> orgIds = OrgUnitServiceHelper.getFromOrgs("09", assetUnit.getLong("id"), "10", true);
        getQFilters(evt).add(new QFilter("id", "in", orgIds));
    }

    /**
     * 按使用人带出使用部门：取使用人任职部门中属于资产组织的部门，主职优先
     */
    public static void getUseDeptByUsePerson(IDataModel model, DynamicObject usePerson, DynamicObject org, String deptKey, Long assetUnitId) {
        if (usePerson == null) {
            return;
        }
        // A non-null, non-zero assetUnitId is the root of the range; otherwise org is used and
        // must then be non-null.
        Set<Long> deptRange = FaFormPermissionUtil.getChildOrgId(VIEW_ADMIN,
                Collections.singleton(assetUnitId != null && assetUnitId != 0L ? assetUnitId : org.getLong("id")), true);
        // Job rows are sorted by ispartjob ascending, which puts main jobs first, so the first
        // department in range becomes the default.
        for (DynamicObject job : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt,entryentity.ispartjob ispartjob",
                new QFilter("id", "=", usePerson.getLong("id")).toArray(), "entryentity.ispartjob")) {
            // If no job department is in range, the model is left unchanged.
            if (deptRange.contains(job.getLong("dpt"))) {
                model.setValue(deptKey, job.getLong("dpt"));
                return;
            }
        }
    }

    /**
     * Casts to ListShowParameter, so callers must pass events of list pickers.
     */
    private static List<QFilter> getQFilters(BeforeF7SelectEvent evt) {
        return ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
    }
}
