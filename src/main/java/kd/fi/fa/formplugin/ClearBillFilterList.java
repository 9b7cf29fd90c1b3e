/*
 * Handles the asset-clear bill list. Hyperlinks on voucher number and real card number open those
 * forms in tabs. At filter setup, the org filter default comes from an explicit org parameter,
 * linked orgs, the permitted org combos or a passed serialized filter, and the clear-date default
 * may come from the passed filter. The page cache connects the steps: search clicks record the
 * chosen org and set IS_CLICK_ORG, which turns off later defaulting. setFilter either replaces the
 * list filters with the passed filter or adds defortFilter once, guarded by a cache flag. Toolbar
 * clicks and their confirm callbacks go through the period guide helpers.
 */
package kd.fi.fa.formplugin;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormUtils;

/**
 * 资产清理单列表插件
 */
public class ClearBillFilterList extends AbstractListPlugin {
    /**
     * Page-cache key that is set to "yes" once a search applies an org from the custom filter.
     * filterContainerInit then skips its org defaulting.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    private static Log logger = LogFactory.getLog(ClearBillFilterList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // No links are redirected when the list is shown as an F7 picker.
        if (!FaUtils.isF7(this.getView())) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
            // Default link handling is cancelled up front and restored in the last branch for
            // fields this method does not handle.
            args.setCancel(true);
            if ("vounchernumber".equals(hyperClick.getFieldName())) {
                BillList billList = (BillList)this.getControl("BillListAp");
                ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
                // With no selected row, the click does nothing, since default handling is already
                // cancelled.
                if (currentRow == null)
                    return;
                else {
                    Object rowPk = FaUtils.getRowPk(currentRow.getPrimaryKeyValue());
                    FaUtils.showTabForm("gl_voucher", ResManager.loadKDString("凭证", "ClearBillFilterList_0", "fi-fa-formplugin", new Object[0]), rowPk, this.getView());
                }
            } else if ("realcard_billno".equals(hyperClick.getFieldName())) {
                // The real card key is resolved from the clicked row index rather than the
                // selected row.
                Object realPk = FaUtils.getRowRealCardNo(rowIndex, this.getView());
                FaUtils.showTabForm("fa_card_real", ResManager.loadKDString("实物卡片", "ClearBillFilterList_1", "fi-fa-formplugin", new Object[0]), realPk, this.getView());
            } else {
                args.setCancel(false);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
        super.filterContainerInit(filterContainerInitArgs);
        List<FilterColumn> listFilterColumns = filterContainerInitArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Object sFilter = paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filterArray = null;
        if (sFilter != null) {
            // The "filter" parameter is a serialized QFilter. recombine splits it into its
            // component conditions, which are later searched for org and cleardate values.
            filters = QFilter.fromSerializedString(sFilter + "");
            filterArray = filters.recombine();
        }
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            // All three org field forms (id, number, name) get the same defaulting.
            if ("org.id".equals(commFilter.getFieldName()) || "org.number".equals(commFilter.getFieldName()) || "org.name".equals(commFilter.getFieldName())) {
                String defaultOrgid = "";
                String orgFilterObjId = (String)paramMap.get("org");
                // An explicit org parameter takes precedence: it becomes the default and is
                // cached, and no combo items are set.
                if (orgFilterObjId != null) {
                    defaultOrgid = orgFilterObjId;
                    commFilter.setDefaultValue(defaultOrgid);
                    IPageCache cache = this.getPageCache();
                    cache.put("org", defaultOrgid);
                } else {
                    String entityId = ((FilterContainer)filterContainerInitArgs.getFilterContainerInitEvent().getSource()).getEntityId();
                    List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), entityId);
                    commFilter.setComboItems(comboItems);//设置下拉框
                    // With no permitted orgs, the column is left without a default or cached org.
                    if (null == comboItems || comboItems.size() <= 0)
                        continue;
                    // 设置默认值
                    defaultOrgid = getDefaultId(comboItems);
                    IPageCache cache = this.getPageCache();
                    cache.put("org", defaultOrgid);
                    // Defaults are applied only until a search has recorded an org choice.
                    if (StringUtils.isEmpty(cache.get(IS_CLICK_ORG))) {
                        try {
                            String orgLinkString = FaFormUtils.linkOrgContainerInit(this.getPageCache(), this.getView(), "org");
                            // A non-empty link string is a JSON list of org ids that become a
                            // multi-value default. Otherwise the single default from getDefaultId
                            // is used.
                            if (StringUtils.isNotEmpty(orgLinkString)) {
                                List<Object> orgIds = SerializationUtils.fromJsonString(orgLinkString, List.class);
                                commFilter.setDefaultValues(orgIds);
                            } else {
                                commFilter.setDefaultValue(defaultOrgid);
                                commFilter.setDefValue(defaultOrgid);
                            }
                        } catch (IOException e) {
                            // A parse failure is only logged, and setup continues with the
                            // remaining defaults.
                            logger.error(ThrowableHelper.toString(e));
                        }

                        // 有传入过滤条件时，以其中的组织为默认值
                        if (sFilter != null) {
                            // Joins the values of every org condition in the passed filter into
                            // one string. For example, a single condition org = 100 gives "100",
                            // which overrides the defaults above.
                            String str = Stream.of(filterArray)
                                    .filter(v -> v.getProperty().equalsIgnoreCase("org"))
                                    .map(QFilter::getValue)
                                    .map(Object::toString)
                                    .reduce("", String::concat);
                            commFilter.setDefaultValue(str);
                        }
                        //不是必填项
                        commFilter.setMustInput(false);
                    }
                }
            } else if ("cleardate".equals(commFilter.getFieldName()) && sFilter != null) {
                // Cleardate conditions in the passed filter are formatted as yyyy-MM-dd text.
                // Their values must be Date objects for the cast to succeed.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                List<Object> clearDateDefValue = Stream.of(filterArray)
                        .filter(v -> v.getProperty().equalsIgnoreCase(commFilter.getFieldName()))
                        .map(v -> df.format((Date) v.getValue()))
                        .collect(Collectors.toList());
                commFilter.setDefaultValues(clearDateDefValue);
            }else if ("cleardate".equals(commFilter.getFieldName())){
                String finaccountdate = (String) paramMap.get("finaccountdate");
                // When opened from the main page with finaccountdate "ismainpage", the clear date
                // default is blanked.
                if (StringUtils.isNotEmpty(finaccountdate)&&finaccountdate.equals("ismainpage")){
                    commFilter.setDefaultValue("");
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Only the first non-null group is examined, in the order custom, scheme, fast. Only the
        // custom group records anything in the cache.
        Map<String,List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String,List<Object>>> customlist = map.get("customfilter");
        List<Map<String,List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String,List<Object>>> fastlist = map.get("fastfilter");
        if(customlist != null){
            if (customlist.size()==0){
                return;
            }
            for (int i=0;i<customlist.size();i++){
                Map<String,List<Object>> customFilter = customlist.get(i);
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                for (int j = 0;j<listFieldName.size();j++){
                    if (listFieldName.get(j).equals("org.id")){
                        // The value at the field name's index is used, and an empty value list
                        // caches an empty org string.
                        String key = CollectionUtils.isEmpty(listValue) ? "" : (String)listValue.get(j);
                        getPageCache().put("org", key);
                        getPageCache().put(IS_CLICK_ORG, "yes");
                    }
                }
            }

        }else if(schemelist != null ){
            if (schemelist.size()==0){
                return;
            }
        }else if(fastlist != null ){
            if (fastlist.size()==0){
                return;
            }
        }
    }

    /**
     * 当前组织在下拉项中时取当前组织，否则取第一项
     * @param items 组织下拉项
     * @return 默认组织id
     */
    private String getDefaultId(List<ComboItem> items){
        // Returns the current request org when it appears among the items; otherwise returns the
        // first item's value. For example, items 10 and 20 with current org 20 give "20", and with
        // current org 30 give "10".
        Long currOrgId = RequestContext.get().getOrgId();
        for (int i =0;i<items.size();i++) {
            if (null != items.get(i) && items.get(i).getValue().length() != 0) {
                // Non-empty item values must be numeric, or parseLong throws.
                Long nextId = Long.parseLong(items.get(i).getValue());
                if (nextId.longValue() == currOrgId.longValue()) {
                    return currOrgId.toString();
                }
            }
        }
        String defaultStr = items.get(0).getValue();
        return defaultStr;
    }



    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            // The org picker in the filter panel is limited to orgs with an enabled book that the
            // user may see for fa_clearbill.
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_clearbill");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object sFilter = this.getView().getFormShowParameter().getCustomParams().get("filter");
        if (sFilter != null) {
            // A passed filter replaces every list filter, including those added by the base class.
            e.getQFilters().clear();
            e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
        }else {
            List<QFilter> qFilters = e.getQFilters();
            String notFirst = this.getPageCache().get("notFirst");
            // defortFilter is added at most once per page. The flag is set only when a non-empty
            // defortFilter was actually applied.
            if(notFirst == null || !notFirst.equals("1")) {  //利用这个标识只执行一次
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> paramMap = formShowParameter.getCustomParams();
                String defortfilter = (String)paramMap.get("defortFilter");
                if (defortfilter!=null&&defortfilter.length()>0) {
                    qFilters.add(QFilter.fromSerializedString(defortfilter));
                    this.getPageCache().put("notFirst", "1");
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //提示,参数设置
        FaFormCurPeriodBizUtils.showGuideConfirm4List(evt, this.getView(), "fa_clearbill", this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Lets the guide helper handle the answer after the base callback.
        FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, this.getView());
    }
}
