/*
 * List view for clearing apply bills. filterContainerInit fills the org and asset unit common
 * filters with the options the user is permitted to see and sets their defaults.
 * filterContainerSearchClick stores an org chosen in a custom filter in the page cache under "org"
 * and sets isClickOrg, which stops later inits from forcing the default org again. F7 lookups on
 * either field are limited to permitted org ids. afterCreateNewData registers a shift+m shortcut
 * and hides push, and customEvent shows push again when that shortcut arrives.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * @Description 资产清理申请单列表插件
 */
public class FaClearApplyBillList extends AbstractListPlugin {

    /**
     * Page cache key; any non-empty value means the user has already searched with an org, so the
     * default org is not applied again.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            String billFormID = ((FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
            if ("org.name".equals(field)) {
                // Org options depend on both the page id and the filter container's entity id. The
                // computed default is written to the page cache under "org" on every init that
                // finds at least one option.
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);
                if (null != comboItems && comboItems.size() > 0) {
                    String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    getPageCache().put("org", defaultOrgid);

                    // The default is applied only until the user has searched with an org, and the
                    // field stays optional.
                    if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))) {
                        commFilter.setDefaultValue(defaultOrgid);
                        commFilter.setDefValue(defaultOrgid);
                        commFilter.setMustInput(false);
                    }
                }
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Map<String, Object> paramMap = formShowParameter.getCustomParams();
                // An "org" custom show parameter overrides the default value whether or not the
                // user has searched; it must be a String or the cast fails.
                String orgFilterObjId = (String) paramMap.get("org");
                if (orgFilterObjId != null) {
                    commFilter.setDefaultValue(orgFilterObjId);
                }
            } else if ("assetunit.name".equals(field)) {
                List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombosV2(getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);
                String pageAssetUnitId = getPageCache().get("assetunit");
                // An asset unit id already in the page cache wins over the computed default, so a
                // repeated init keeps the earlier value, which is then cached again.
                String defaultAssetUnitId = StringUtils.isNotBlank(pageAssetUnitId) ? pageAssetUnitId : FaFormPermissionUtil.getDefaultId(comboItems);
                getPageCache().put("assetunit", defaultAssetUnitId);
                commFilter.setDefaultValue(defaultAssetUnitId);
                commFilter.setDefValue(defaultAssetUnitId);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String ,List<Map<String,List<Object>>>> map;
        SearchClickEvent searchClickEvent  = args.getSearchClickEvent();
        map=searchClickEvent.getFilterValues();
        // Filter values come grouped under customfilter, schemefilter and fastfilter; only the
        // custom group's entries are read.
        List<Map<String,List<Object>>> customlist = map.get("customfilter");
        List<Map<String,List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String,List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null ) {
            if (customlist.size() == 0) return;
            for (int i = 0; i < customlist.size(); i++) {
                Map<String,List<Object>> customFilter = customlist.get(i);
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                // FieldName and Value are parallel lists, so the value for an org.id field is
                // taken at the same index j and cached as the selected org.
                for (int j = 0; j < listFieldName.size(); j++){
                    Object fieldName = listFieldName.get(j);
                    if (fieldName.equals("org.id")) {
                        String key = (String) listValue.get(j);
                        getPageCache().put("org", key);
                        getPageCache().put(IS_CLICK_ORG, "yes");
                    }
                }
            }
        } else if  (schemelist != null) {
            if (schemelist.size() == 0) return;
        } else if  (fastlist != null) {
            if (fastlist.size() == 0) return;
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = parameter.getBillFormId();
        // Both asset unit and org lookups receive the same id list, built from the permitted orgs
        // with enabled books for the list's bill form.
        if ("assetunit.name".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), formId);
            e.getQfilters().add(new QFilter("id", QCP.in, orgIds));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setShortCuts();
        this.getView().setVisible(false, ("push"));

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if(e.getEventName().equalsIgnoreCase("shortCuts")){
            String key = e.getEventArgs();
            // push becomes visible only for a shortCuts event whose argument is exactly "[16,77]";
            // other keys leave it hidden.
            if("[16,77]".equals(key)){
                this.getView().setVisible(true, ("push"));
            }

        }
    }

    /**
     * Builds a nested array holding one keyUp entry for shift+m and sends it to the client with
     * the setShortCuts action, which lets the client raise the shortCuts custom event handled
     * above.
     */
    private void setShortCuts(){
        com.alibaba.fastjson.JSONArray arrayItem = new com.alibaba.fastjson.JSONArray();
        com.alibaba.fastjson.JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView=this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        com.alibaba.fastjson.JSONArray action=new com.alibaba.fastjson.JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts",action);
    }

}
