/*
 * Customizes the asset transfer bill list. It limits rows to bills the current user sent,
 * pre-fills the bill status filter from a "status" parameter passed by whoever opened the list,
 * and limits asset org choices in the filter panel to org ids from FaPermissionUtils.
 */
package kd.fi.fa.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;

public class FaAssetTransferList extends AbstractListPlugin {

	private static final String IS_CLICK_ORG = "isClickOrg";

	/**
	 * 修改初始过滤：只显示当前用户发送的单据，并清除主组织过滤
	 */
	@Override
	public void setFilter(SetFilterEvent event) {
		List<QFilter> qFilters = event.getQFilters();
		// The sender condition is added to the filters already in the event, so it narrows the
		// result further rather than replacing anything.
		qFilters.add(new QFilter("sender", "=", ContextUtil.getUserId()));
		// With the main org filter cleared, rows from every org can appear and only the sender
		// condition limits them.
		event.setMainOrgQFilter(null);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		for (FilterColumn listFilter : listFilterColumns) {
			// This cast assumes every common filter column is a CommonFilterColumn; any other
			// subtype would throw ClassCastException.
			CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
			String field = commFilter.getFieldName();
			switch (field) {
				case "billstatus":
					List<Object> statusList = (List<Object>) paramMap.get("status");
					// When "status" is missing or empty, the column keeps its configured default.
					if (statusList != null && statusList.size() > 0)
						commFilter.setDefaultValues(statusList);
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		SearchClickEvent searchClickEvent = args.getSearchClickEvent();
		Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
		List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
		if (customlist != null) {
			if (customlist.size() == 0)
				return;
		} else if (schemelist != null) {
			if (schemelist.size() == 0)
				return;
		} else if (fastlist != null) {
			if (fastlist.size() == 0)
				return;
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
		super.filterContainerBeforeF7Select(event);
		String field = event.getFieldName();
		ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
		// The list's bill form id and the page id together decide which orgs the permission lookup
		// returns.
		String formId = parameter.getBillFormId();
		// The id, number and name forms of the asset org field all get the same restriction.
		if ("assetorg.id".equals(field) || "assetorg.number".equals(field) || "assetorg.name".equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(),
					formId);
			event.getQfilters().add(new QFilter("id", "in", orgIds));
		}
	}
}
