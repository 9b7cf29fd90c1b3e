/*
 * Drives a list of depreciation summary records: it sets the list sort order, turns two hyperlink
 * columns into navigation, and limits and presets the organization filter. A voucher-number click
 * opens the linked general-ledger voucher, and a period click opens the depreciation allocation
 * report for that row's org, depreciation use and period. The org filter's options and F7 lookup
 * both come from FaPermissionUtils for this page. Its default is taken, in rising priority, from
 * the first option, an "org" condition in the serialized "filter" custom parameter, and the "org"
 * custom parameter.
 */
package kd.fi.fa.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.utils.FaFormUtils;

public class FaDepreciationFilterList extends AbstractListPlugin {

    /**
     * Page-cache key; the org default is applied only while the cached value under this key is
     * empty.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    private static final String FADEPRESUM = "fa_depre_sum";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The sort order is built from the event by FaFormUtils and set before the base class
        // handles the event.
        e.setOrderBy(FaFormUtils.buildOrderByString(e));
        super.setFilter(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Hyperlinks are handled only outside F7 selection; otherwise the click is not cancelled
		// and default handling runs.
		if (!FaUtils.isF7(getView())) {
			HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();

			if ("vounchernumber".equals(hyperClick.getFieldName())) {
				BillList billList = (BillList) this.getControl("BillListAp");
				// The focused row's key is used as the voucher id, so its text form must parse as
				// a long or Long.parseLong throws NumberFormatException.
				Object rowPk = FaUtils.getRowPk(billList.getFocusRowPkId());
				args.setCancel(true);
				QFilter idFilter = new QFilter("id", "=", Long.parseLong(rowPk.toString()));
				// Only the voucher's org is read, and it is passed to the opened voucher form as
				// the custom parameter "org".
				DynamicObject org = QueryServiceHelper.queryOne("gl_voucher", "org", idFilter.toArray());
				BillShowParameter bsp = new BillShowParameter();
				bsp.setFormId("gl_voucher");
				bsp.setPkId(rowPk);
				bsp.setCaption(ResManager.loadKDString("凭证", "FaDepreciationFilterList_0", "fi-fa-formplugin",new Object[0]));
				// The voucher opens in edit status in a new main tab.
				bsp.setStatus(OperationStatus.EDIT);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("org", org.get("org"));
				bsp.setCustomParams(m);
				this.getView().showForm(bsp);
			}else if ("period_name".equals(hyperClick.getFieldName())) {
		        args.setCancel(true);
                BillList billList = (BillList)this.getControl("BillListAp");
                Object rowPk = billList.getFocusRowPkId();
                // The clicked row is loaded from fa_depre_sum with only the three ids the report
                // filter needs.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(rowPk,FADEPRESUM,"org.id,depreuse.id,period.id");
                FilterInfo filter = new FilterInfo();
                filter.addFilterItem("q_org",loadSingle.get("org.id"));
                filter.addFilterItem("depreuse",loadSingle.get("depreuse.id"));
                // Start and end are the same period, so the report covers that single period.
                filter.addFilterItem("period_start",loadSingle.get("period.id"));
                filter.addFilterItem("period_end",loadSingle.get("period.id"));
                filter.addFilterItem("asstshowtype","0");
                ReportQueryParam queryParam = new ReportQueryParam();
                queryParam.setFilter(filter);
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setCaption(ResManager.loadKDString("折旧分摊表", "FaDepreciationFilterList_1", "fi-fa-formplugin",new Object[0]));
                rsp.setFormId("fa_rpt_depre_assgin");
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                rsp.setQueryParam(queryParam);
                this.getView().showForm(rsp);
			}
		}
	}

    @SuppressWarnings("unchecked")
	@Override
	public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
		super.filterContainerInit(filtercontainerinitargs);
		List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent()
				.getCommonFilterColumns();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		// The opener can pass a serialized QFilter; recombine splits it into separate conditions
		// so the org condition can be found.
		Object sFilter = paramMap.get("filter");
		QFilter filters = null;
		QFilter[] filters2 = null;
		if (sFilter != null) {
			filters = QFilter.fromSerializedString(sFilter + "");
			filters2 = filters.recombine();
		}
    	// Only the first org column is configured, because the method returns after handling it.
    	for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
			if("org.id".equals(commFilter.getFieldName()) || "org.name".equals(commFilter.getFieldName())) {				
	    		//核算组织
	            String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
	            // Options are the permitted orgs with enabled books for this page and the filter
	            // container's entity.
	            List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
	           
	            commFilter.setComboItems(comboItems);
	            if (null != comboItems && comboItems.size() > 0) {
	                String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
	                // The default org is cached under "org" whenever there are options, even when
	                // the IS_CLICK_ORG check below skips setting defaults.
	                this.getPageCache().put("org", defaultOrgid);
	                if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))) {
	                    commFilter.setDefaultValue(defaultOrgid);
	                    commFilter.setDefValue(defaultOrgid);
						if (sFilter != null) {
							// Joins the values of every recombined condition whose property is
							// "org", ignoring case; for example a single condition org = 100 gives
							// "100", which replaces the default. With no match the result is "".
							String transOrg = Stream
									.of(filters2).filter(v -> v.getProperty().equalsIgnoreCase("org"))
									.map(v -> v.getValue()).map(v -> v.toString()).reduce("", String::concat);
							commFilter.setDefaultValue(transOrg);
							
						}
	                    // The org filter is left optional so the list can load without an org
	                    // chosen.
	                    commFilter.setMustInput(false);
	                }
	            }
				// An "org" custom parameter wins over both earlier defaults and is applied even
				// when there are no options.
				String orgFilterObjId = (String) paramMap.get("org");
				if (orgFilterObjId != null) {
					commFilter.setDefaultValue(orgFilterObjId);							
				}
				return;
			}		
    	}	  	
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("org.id".equals(field)||"org.number".equals(field)||"org.name".equals(field)) {
            // Org lookups in the filter are limited to permitted orgs with enabled books for
            // fa_depre_sum, matched on id.
            List<Long>  orgIds= FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_depre_sum");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }
}
