/*
 * Sets up the asset devalue list's filter panel and first query from parameters passed by the
 * opening page. filterContainerInit reads the custom parameters "filter" (falling back to
 * "defortFilter") and "org". It fills the org filter column's choices and default value, and
 * caches the chosen org under "org" in the page cache. setFilter appends the deserialized
 * "defortFilter" to the list query once per page, with the "notFirst" cache entry as the guard.
 * Org selection in the filter panel is handed to a permission helper for the fa_asset_devalue
 * entity.
 */
package kd.fi.fa.formplugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaDevalueAssetListPlugin extends FaFilterList {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // "defortFilter" is read only when "filter" is null, empty or whitespace, and setFilter
        // reads the same key again.
        String sFilter = (String)paramMap.get("filter");
        if (StringUtils.isBlank(sFilter)) {
            sFilter = (String)paramMap.get("defortFilter");
        }

        QFilter filters = null;
        QFilter[] recombined = null;
        if (sFilter != null) {
            filters = QFilter.fromSerializedString(sFilter + "");
            // recombine breaks the deserialized filter into simple conditions, so the org
            // condition can be found by property name further down.
            recombined = filters.recombine();
        }

        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String field = commFilter.getFieldName();
            // Only the three org columns get defaults here; every other common filter column keeps
            // what the parent set.
            if (!"org.name".equals(field) && !"org.number".equals(field) && !"org.id".equals(field)) {
                continue;
            }

            String defaultOrgid = "";
            String orgFilterObjId = (String)paramMap.get("org");
            // An explicit "org" parameter wins outright: it becomes the default, and the
            // permission combo lookup is skipped for this column.
            if (orgFilterObjId != null) {
                defaultOrgid = orgFilterObjId;
                commFilter.setDefaultValue(defaultOrgid);
                this.getPageCache().put("org", defaultOrgid);
                continue;
            }

            String billFormId = ((FilterContainer)args.getFilterContainerInitEvent().getSource()).getEntityId();
            // The choices are limited to orgs that have an enabled book and that the user has
            // permission on for this list's entity.
            List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormId);
            commFilter.setComboItems(comboItems);
            if (null != comboItems && comboItems.size() != 0) {
                defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                this.getPageCache().put("org", defaultOrgid);
                // Once "isClickOrg" is in the cache, the default is not applied again, so a panel
                // that is set up again keeps the org the user picked.
                if (!StringUtils.isEmpty(this.getPageCache().get("isClickOrg"))) {
                    continue;
                }

                commFilter.setDefaultValue(defaultOrgid);
                commFilter.setDefValue(defaultOrgid);
                if (sFilter != null) {
                    // take the org value carried in by the passed-in filter
                    String transOrg = Stream.of(recombined).filter((v) -> {
                        return v.getProperty().equalsIgnoreCase("org");
                    }).map((v) -> {
                        return v.getValue();
                    }).map(Object::toString).reduce("", String::concat);
                    commFilter.setDefaultValue(transOrg);
                }
                commFilter.setMustInput(false);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e, this.getView().getPageId(), "fa_asset_devalue");
    }



    @Override
    public void setFilter(SetFilterEvent e) {

        List<QFilter> qFilters = e.getQFilters();
        String notFirst = this.getPageCache().get("notFirst");
        // This guard adds the passed filter only on the first query. If "defortFilter" is missing,
        // "notFirst" is never set, so the check runs again on each refresh.
        if (notFirst == null || !notFirst.equals("1")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            String defortfilter = (String)paramMap.get("defortFilter");
            if (defortfilter != null && defortfilter.length() > 0) {
                qFilters.add(QFilter.fromSerializedString(defortfilter));
                this.getPageCache().put("notFirst", "1");
            }
        }

    }


}
