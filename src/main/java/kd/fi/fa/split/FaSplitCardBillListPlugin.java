/*
 * Backs the list of asset split bills (fa_assetsplitbill) and shapes how the list is filtered,
 * opened and exported. A serialized filter passed in the "filter" custom parameter is applied
 * twice: it sets default filter values when the filter container is built, and it narrows the
 * query in setFilter. Org filter defaults come from an "org" parameter or from the orgs the user
 * may access, and org and card F7 lookups are limited to those orgs. Exports get a colon-joined
 * split ratio per bill. Clicking "new" opens a split guide modal; when the guide closes with data,
 * its result is cached in the page cache and the "new" operation is invoked.
 */
package kd.fi.fa.split;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/** 拆分单列表界面插件 */
public class FaSplitCardBillListPlugin extends AbstractListPlugin {
  /**
   * Page cache key read in filterContainerInit; while nothing is stored under it, the org filter
   * shows the default org.
   */
  private static final String IS_CLICK_ORG = "isClickOrg";

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // In F7 selection mode the click is left untouched.
    if(!FaUtils.isF7(this.getView())) {
      HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
      int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
      // Cancelled up front and re-enabled in the else branch, so only the after-split real card
      // column is taken over and other link columns keep their default behaviour.
      args.setCancel(true);
      if ("aft_realcard_number".equals(hyperClick.getFieldName())) {
        // Opens the financial card tab with the card id of the clicked row's sub-entry, which is
        // an empty string when no row matched.
        Object cardPk = getRowRealCardNo(rowIndex, this.getView());
        FaUtils.showTabForm("fa_card_fin", ResManager.loadKDString("财务卡片",
            "FaSplitCardBillListPlugin_0", "fi-fa-formplugin"), cardPk, this.getView());
      } else {
        args.setCancel(false);
      }
    }
  }
  /**
   * Casts the view to IListView, so the view must be a list. Looks up the bill by the row's header
   * key and sub-entry key and returns the first matching aft_fincard id as a string, or "" when
   * the query finds nothing.
   */
  public static String getRowRealCardNo(int rowIndex, IFormView view) {
    // 根据列表获取选中的数据
    ListSelectedRow selectedRow = ((IListView)view).getCurrentListAllRowCollection().get(rowIndex);
    Object billPk = selectedRow.getPrimaryKeyValue();
    Object subEntryPk = selectedRow.getSubEntryPrimaryKeyValue();
    QFilter pkFilter = new QFilter("id", "=", billPk);
    // Combined with the header filter, this narrows the result to the one sub-entry that the list
    // row stands for.
    QFilter subFilter = new QFilter("assetsplitentry.subassetsplitentry.ID", "=", subEntryPk);
    QFilter[] filters = {pkFilter,subFilter};
    String finField = Fa.join(".", "assetsplitentry", "subassetsplitentry", "aft_fincard");
    DynamicObjectCollection dys = QueryServiceHelper.query("fa_assetsplitbill", finField + " as cardid", filters);
    if (dys != null && dys.size() != 0) {
      return dys.get(0).getString("cardid");
    } else {
      return "";
    }
  }


  // 设置自带的基础资料和默认值，截取filter参数
  @Override
  public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
    super.filterContainerInit(filterContainerInitArgs);
    // 权限进入菜单
    FaFormPermissionUtil.filterContainerInitV2(filterContainerInitArgs, getPageCache(), getView().getPageId());
    // 处理传入的过滤参数
    List<FilterColumn> listFilterColumns = filterContainerInitArgs.getFilterContainerInitEvent().getCommonFilterColumns();
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    Map<String, Object> paramMap = formShowParameter.getCustomParams();
    // Serialized QFilter handed in by whoever opened the list, for example a drill-through. When
    // it is absent, only the org defaults below apply.
    Object sFilter = paramMap.get("filter");
    QFilter filters = null;
    QFilter[] filterArray = null;
    if(sFilter != null) {
      filters = QFilter.fromSerializedString(sFilter + "");
      // recombine splits the filter into single conditions, so each property's value can be read
      // on its own.
      filterArray = filters.recombine();
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      for (FilterColumn listFilter : listFilterColumns) {
        // Every common filter column is cast to CommonFilterColumn.
        CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
        String fieldName = commFilter.getFieldName();
        if ("splitdate".equals(fieldName)) {
          // Each splitdate condition value must be a Date and becomes a yyyy-MM-dd default, in
          // filter order. A range with two conditions gives two defaults.
          List<String> splitDateDefValues = Stream.of(filterArray).filter(v -> "splitdate".equals(v.getProperty())).map((QFilter v) -> df.format((Date) v.getValue())).collect(Collectors.toList());
          commFilter.setDefaultValues(splitDateDefValues);
        }
      }
    }
    // 默认值处理
    for (FilterColumn listFilter : listFilterColumns) {
      CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
      String fieldName = commFilter.getFieldName();
      // 1.默认组织及其联动
      if ("org.id".equals(fieldName) || "org.number".equals(fieldName) || "org.name".equals(fieldName)) {
        String defaultOrgid = "";
        // An explicit "org" parameter wins: it becomes the default and is cached under "org", and
        // no permission combo items are loaded.
        String orgFilterObjId = (String) paramMap.get("org");
        // 处理联查组织
        if (orgFilterObjId != null) {
          defaultOrgid = orgFilterObjId;
          commFilter.setDefaultValue(defaultOrgid);
          getPageCache().put("org", defaultOrgid);
        } else {
          String billFormID = ((FilterContainer) filterContainerInitArgs.getFilterContainerInitEvent().getSource()).getEntityId();
          // 根据主页面权限获取组织ID列表
          List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(getView().getPageId(), billFormID);
          commFilter.setComboItems(comboItems);
          if (null != comboItems && comboItems.size() > 0) {
            // Caches the chosen default under "org" whenever items exist, even if the IS_CLICK_ORG
            // check below skips setting it as the default.
            defaultOrgid = getDefaultId(comboItems);
            getPageCache().put("org", defaultOrgid);
            //pagecache中没有保存值，默认显示本组织
            if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))) {
              commFilter.setDefaultValue(defaultOrgid);
              commFilter.setDefValue(defaultOrgid);
              //穿透过滤
              if (sFilter != null) {
                // Joins the values of every condition whose property is "org" (ignoring case) into
                // one string, which replaces the default just set. With no such condition, reduce
                // yields "".
                String transOrg = Stream.of(filterArray).filter(v -> v.getProperty().equalsIgnoreCase("org")).map((QFilter v) -> v.getValue()).map(Object::toString).reduce("", String::concat);
                commFilter.setDefaultValue(transOrg);
              }
            }
          }
        }
      }
    }
  }
  /**
   * Returns the current org id when it appears among the items, otherwise the first item's value.
   * For items "100","200": current org 200 gives "200", and current org 300 gives "100". Null
   * items and empty values are skipped, and every other value must parse as a long. Callers pass a
   * non-empty list.
   */
  private String getDefaultId(List<ComboItem> items){
    Long currOrgId = RequestContext.get().getOrgId();
    for(int i=0; i<items.size(); i++){
      if(items.get(i) == null || items.get(i).getValue().length() ==0) continue;
      Long nextId = Long.parseLong(items.get(i).getValue());
      if(nextId.longValue() == currOrgId.longValue()){
        return currOrgId.toString();
      }
    }
    String  defaultStr = items.get(0).getValue();
    return defaultStr;
  }


  // 缓存filter参数
  @Override
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    super.filterContainerSearchClick(args);
    // Caching of the searched filter is handed to the permission helper through this page cache.
    FaFormPermissionUtil.filterContainerSearchClick(args, this.getPageCache());
  }

  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    super.filterContainerBeforeF7Select(e);
    String field = e.getFieldName();
    // The three org field variants get the same restriction: only orgs with an enabled book and
    // permission for fa_assetsplitbill.
    if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
      List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_assetsplitbill");
      e.getQfilters().add(new QFilter("id", "in", orgIds));
    }
    else if ("split_realcard.number".equals(field)) {
      List<QFilter> qFilters = e.getQfilters();
      List<Long> assetUnits = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_assetsplitbill");
      // Real cards are limited by their assetunit to the same permitted org list.
      qFilters.add(new QFilter("assetunit", "in", assetUnits));
    }
  }


  // 重写设置过滤条件
  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    Object sFilter = this.getView().getFormShowParameter().getCustomParams().get("filter");
    // The passed filter also restricts the query itself, so the list stays within it even after
    // the user changes the filter fields.
    if (sFilter != null) {
      e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
    }
  }

  // 导出列表取消自动进位并计算拆分比例
  public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    // 设置导出时取消自动进位
    DynamicObject[] queryValues = e.getQueryValues();
    // Auto carry is turned off on every row before the early return below, so it applies to all
    // exports.
    setAutoCarryIsFalse(queryValues);
    // 导出数据已含拆分分录时不再计算拆分比例
    DataEntityPropertyCollection properties = queryValues[0].getDataEntityType().getProperties();
    if (properties.containsKey("assetsplitentry")) {
      return;
    }
    // 根据导出数据的PK，查出计算拆分比例需要用到的字段信息。
    Set<Object> splitCardPks = new HashSet<>(queryValues.length);
    for (DynamicObject queryValue : queryValues) {
      splitCardPks.add(queryValue.getPkValue());
    }
    // Loads just the split type and the after-split amount fields needed for the ratio.
    String field = Fa.comma("splittype", "assetsplitentry", "subassetsplitentry", "aft_assetamount", "aft_originalval");
    DynamicObject[] exportData = BusinessDataServiceHelper.load("fa_assetsplitbill", field, new QFilter[]{new QFilter("id", "in", splitCardPks)});
    // 拆分比例的计算，按照拆分单PK存储到 map 中
    Map<Object, String> splitBillIdAndSplitRate = new HashMap<>(exportData.length);
    for (DynamicObject splitBill : exportData) {
      Object pkValue = splitBill.getPkValue();
      String splitType = splitBill.getString("splittype");
      // Only the first before-split entry is used, and its after-split sub-entries form the ratio.
      DynamicObject befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry").get(0);
      DynamicObjectCollection aftSplitEntry = befSplitEntry.getDynamicObjectCollection("subassetsplitentry");
      // Split type "A" uses asset amounts. Any other type uses original values.
      String valuesFiled = "A".equals(splitType) ? "aft_assetamount" : "aft_originalval";
      // 拼装拆分比例
      StringBuilder splitRate = new StringBuilder();
      for (DynamicObject aftSplit : aftSplitEntry) {
        BigDecimal value = aftSplit.getBigDecimal(valuesFiled);
        // 去掉末尾多余的零，并以普通格式输出，避免科学计数法
        String childRate = value.stripTrailingZeros().toPlainString();
        // Each part is prefixed with ":" and substring(1) drops the first one. Sub-entry values
        // 30.00 and 70.00 give ":30:70", then "30:70".
        splitRate.append(":").append(childRate);
      }
      // 存储到 map 中
      splitBillIdAndSplitRate.put(pkValue, splitRate.substring(1));
    }
    // 把拆分单一一对应的拆分比例，放到 queryValues 中。
    for (DynamicObject queryValue : queryValues) {
      Object pkValue = queryValue.getPkValue();
      String splitRate = splitBillIdAndSplitRate.get(pkValue);
      // Rows whose key is missing from the loaded bills get a null split rate.
      queryValue.set("splitrate", splitRate);
    }
  }

  // 数据类型中存在自动进位字段时，将其设为false
  private void setAutoCarryIsFalse(DynamicObject[] queryValues) {
    // Every property of every row is scanned. Only rows whose type has an isautocarry property are
    // changed.
    for (DynamicObject queryValue : queryValues) {
      DataEntityPropertyCollection properties = queryValue.getDataEntityType().getProperties();
      for (IDataEntityProperty property : properties) {
        String name = property.getName();
        // 如果有自动进位字段，直接赋值为false
        if (name.equals("isautocarry")) {
          queryValue.set("isautocarry", Boolean.FALSE);
        }
      }
    }
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String operationKey = evt.getOperationKey();
    //新增
    if ("new".equals(operationKey)) {
      //参数开启时直接新增，不进入向导
      if (FaBillParamUtils.getBooleanValue(null, null, null, "SplitGuideSwitch")) {
        return;
      }
      FormShowParameter showParameter = new FormShowParameter();
      // The callback action id equals the guide form id, and closedCallBack matches on that id.
      showParameter.setCloseCallBack(new CloseCallBack(this, "fa_splitcardguide"));
      showParameter.setFormId("fa_splitcardguide");
      showParameter.setStatus(OperationStatus.ADDNEW);
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setHasRight(true);
      // Passes this list's page id to the guide.
      showParameter.setCustomParam("SplitBillPageId", this.getView().getPageId());
      this.getView().showForm(showParameter);
      // Cancels the default new, so only the guide opens at this point.
      evt.setCancel(true);
    } else if ("submit".equals(operationKey)) {
      // Submit goes through the current-period confirmation helper, with this plugin as the
      // callback target. The user's answer comes back in confirmCallBack.
      FaFormCurPeriodBizUtils.showGuideConfirm4List(evt, this.getView(), "fa_assetsplitbill", this);
    }
  }


  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    // Passes the message box result back to the same helper that showed the confirmation on
    // submit.
    FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, this.getView());

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    Object returnData = closedCallBackEvent.getReturnData();
    // Only a guide close with return data triggers anything. Closing the guide without data leaves
    // the list unchanged.
    if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "fa_splitcardguide") && returnData != null) {
      // The guide result is cached as Base64 before "new" is invoked, so it is already in the page
      // cache when that operation runs.
      this.getPageCache().put("fa_splitcardguide", SerializationUtils.serializeToBase64(returnData));
      this.getView().invokeOperation("new");
    }
  }


}
