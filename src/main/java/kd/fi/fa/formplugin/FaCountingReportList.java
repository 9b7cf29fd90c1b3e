/*
 * List view for asset counting reports: on filter init, the org filter (keyed org.name or org.id)
 * gets the asset units the user is permitted to see, is made mandatory, and defaults to the
 * request's current org when that org is among the options, otherwise to the first option.
 */
package kd.fi.fa.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * @Description  资产盘点结果列表插件
 */
public class FaCountingReportList extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        setDefaultAssetUnit(args);
    }
	
	private void setDefaultAssetUnit(FilterContainerInitArgs filtercontainerinitargs) {
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            String billFormID = ((FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
            if ("org.name".equals(fieldName) || "org.id".equals(fieldName)) {
                List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombosV2(this.getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);
                String defaultOrgid = getDefaultId(comboItems);
                commFilter.setDefaultValue(defaultOrgid);
                commFilter.setDefValue(defaultOrgid);
                // The field is mandatory, so the list cannot be searched without an org.
                commFilter.setMustInput(true);
            }
        }
	}
    

    /**
     * Scans the options for the current org id from the request context, skipping null items and
     * empty values. With values "10" and "20", current org 20 returns "20", current org 30 falls
     * back to "10", and an empty list returns null. A non-numeric value throws
     * NumberFormatException.
     */
    private String getDefaultId(List<ComboItem> items) {
        Long currOrgId = RequestContext.get().getOrgId();

        for (int i = 0; i < items.size(); i++) {
            if (null != items.get(i) && items.get(i).getValue().length() != 0) {
                Long nextId = Long.parseLong(items.get(i).getValue());
                if (nextId.longValue() == currOrgId.longValue()) {
                    return currOrgId.toString();
                }
            }
        }
        String defaultStr = items.isEmpty() ? null : items.get(0).getValue();
        return defaultStr;
    }

}
