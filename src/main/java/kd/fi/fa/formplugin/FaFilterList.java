/*
 * List plugin that, after the normal search click handling, scans the custom filters for an org.id
 * condition and stores the chosen value and an isClickOrg flag in the page cache.
 */
package kd.fi.fa.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 带核算组织过滤的单据列表基类：记住用户在过滤面板中选择的核算组织
 */
public class FaFilterList extends AbstractListPlugin {

    private static final String IS_CLICK_ORG = "isClickOrg";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterValues.get("customfilter");
        if (customList == null) {
            return;
        }
        for (Map<String, List<Object>> custom : customList) {
            List<Object> fieldNames = custom.get("FieldName");
            List<Object> values = custom.get("Value");
            // FieldName and Value are parallel lists, so value i belongs to field i, and i <
            // values.size() guards a shorter Value list. If several entries name org.id, the last
            // one wins.
            for (int i = 0; i < fieldNames.size(); i++) {
                if ("org.id".equals(fieldNames.get(i)) && values != null && i < values.size()) {
                    getPageCache().put("org", String.valueOf(values.get(i)));
                    getPageCache().put(IS_CLICK_ORG, "yes");
                }
            }
        }
    }
}
