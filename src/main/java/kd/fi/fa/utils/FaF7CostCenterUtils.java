/*
 * Adds an accountorg equals org id filter to the cost center list picker; with a null org the
 * picker is left unfiltered.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 成本中心F7：只显示核算组织下的成本中心
 */
public class FaF7CostCenterUtils {

    public static void beforeCostCenterSelect(BeforeF7SelectEvent evt, DynamicObject org) {
        if (org == null) {
            return;
        }
        // The cast requires the event to come from a list picker.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("accountorg", "=", org.getLong("id")));
    }
}
