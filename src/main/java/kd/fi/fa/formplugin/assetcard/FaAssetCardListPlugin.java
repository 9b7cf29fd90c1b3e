/*
 * Drives a list page of asset cards: it narrows the rows shown, sets up the filter panel from
 * parameters passed by the opening page, opens a card's edit form from its financial-card column,
 * and rewrites exported rows with data from the linked financial cards. Row data comes from
 * FaAssetCardListFinDataProvider, which is installed before the list is built. The serialized
 * filter in the "defortFilter" custom parameter feeds both setFilter and filterContainerInit. The
 * page cache carries the chosen default org and the link-query id list between calls. An edit form
 * opened from the list registers a close callback that refreshes the list grid.
 */
package kd.fi.fa.formplugin.assetcard;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.AddUpYearDepreUtils;

/**
 * 资产卡片查询
 */
public class FaAssetCardListPlugin extends AbstractListPlugin {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(FaAssetCardListPlugin.class);
    /**
     * 关闭资产卡片回调动作
     */
    private static final String CALL_BACK_CLOSE_ASSET_CARD = "closeAssetCardForm";
    /**
     * 参数标识值
     */
    static final String SHOW_FORM_PARAM_FIN_ID = "finCardId";
    /**
     * 清空缓存
     */
    private static final String BTN_CLEAR_FIN_CACHE = "clearfincache";
    /**
     * Page-cache key checked in filterContainerInit; as long as nothing is stored under it, the
     * org column's default value is set there on each init.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    /**
     * 注册事件
     *
     * @param e 相关事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The toolbar button key must be registered here, or itemClick would not be raised for it.
        super.registerListener(e);
        // 点击事件监听
        addItemClickListeners(BTN_CLEAR_FIN_CACHE);
    }

    /**
     * 预制过滤条件，仅显示有效的卡片
     *
     * @param e 参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The superclass runs first, so its conditions stay in the list and the ones added below
        // come in addition to them.
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // 原始卡片和已核实的卡片
        QFilter cardFilter = new QFilter("mergedcard", "=", true)
                .or(new QFilter("mergedcard", "=", false)
                        .and("billstatus", "=", BillStatus.C.name()));
        // A row passes when mergedcard is true whatever its status, or when mergedcard is false
        // and billstatus equals BillStatus.C; rows with mergedcard false in any other status are
        // hidden.
        filters.add(cardFilter);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Only the "defortFilter" parameter is applied to the query here; the "filter" parameter
        // read in filterContainerInit only drives filter-panel defaults.
        String mainPageFilterStr = (String) paramMap.get("defortFilter");
        if (mainPageFilterStr != null) {
            // The parameter must be a string in QFilter's serialized form; anything else fails the
            // cast or the parse.
            QFilter mainPageFilter = QFilter.fromSerializedString(mainPageFilterStr);
            filters.add(mainPageFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping the provider means list rows are produced by FaAssetCardListFinDataProvider,
        // which is given this view.
        args.setListDataProvider(new FaAssetCardListFinDataProvider(this.getView()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 点击资产卡片列表中的财务卡片id列，查看财务卡片，显示资产卡片编辑页
        String fieldName = args.getFieldName();
        // Matches only the column key "fincard_depreuse_name"; clicks on any other hyperlink
        // column keep the platform's default handling.
        if (String.join("_", "fincard", "depreuse", "name").equals(fieldName)) {
            // Cancelling stops the default link action, so only the edit form below is opened.
            args.setCancel(true);
            this.showAssetCardEditForm(args);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CALL_BACK_CLOSE_ASSET_CARD.equals(actionId)) {
            // Reloads the list grid so that changes saved in the closed card form show up; other
            // callback ids are ignored.
            this.getView().updateView("billlistap");

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_CLEAR_FIN_CACHE.equals(itemKey)) {
            // Calls removeByDt on a cache manager built for t_fa_card_fin, dropping the cached
            // financial-card entries for that table, then confirms with a notification.
            new DataEntityCacheManager("t_fa_card_fin").removeByDt();
            this.getView().showSuccessNotification(ResManager.loadKDString("清除财务卡片缓存成功。",
                    "FaAssetCardListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 获取参数中的默认过滤
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // 当前单据父页面进来的过滤
        Object sFilter = paramMap.get("filter");
        if (sFilter == null) {
            // 资产卡片主页面过来的过滤，即：defortFilter
            sFilter = paramMap.get("defortFilter");
        }
        // 父页面传过来的过滤条件（包含部分）
        QFilter filters = null;
        QFilter[] recombinedFilters = null;
        if (sFilter != null) {
            // recombine splits the parsed filter into single conditions, so the org and billstatus
            // conditions can be picked out by property below.
            filters = QFilter.fromSerializedString(sFilter + "");
            // 重组传进来的过滤，组合qfilter
            recombinedFilters = filters.recombine();
        }
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String field = commFilter.getFieldName();
            if ("org.name".equals(field)
                    || "org.number".equals(field)
                    || "org.id".equals(field)) {
                // Read each time an org column is met; returns the distinct orgs of the cards
                // listed in the link-query cache, or an empty list.
                List<Long> linkQueryOrgIds = getLinkQueryId("org");
                String defaultOrgid = "";
                String orgFilterObjId = (String) paramMap.get("org");
                String entityId = ((FilterContainer)args.getFilterContainerInitEvent().getSource()).getEntityId();
                // The choices are the enabled-book orgs the user has permission for, on this page
                // and entity; if that list is empty, nothing else is set for the column.
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), entityId);
                commFilter.setComboItems(comboItems);
                // 默认组织的取值：功能配置>联查配置>财务组织
               if (comboItems.size() > 0){
                   // Default order: the "org" custom parameter, then the first link-query org,
                   // then the org FaUtils picks from the choices.
                   if (orgFilterObjId != null) {
                       defaultOrgid = orgFilterObjId;
                   } else if (linkQueryOrgIds.size() > 0) {
                       // 设置联查配置中的组织信息
                       defaultOrgid = linkQueryOrgIds.get(0).toString();
                       // In the link-query case the choices are narrowed to the leaf orgs of those
                       // ids and the default is set at once, independent of the IS_CLICK_ORG check
                       // below.
                       commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos(linkQueryOrgIds));
                       commFilter.setDefaultValue(defaultOrgid);
                   } else {
                       defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                   }
                   // The chosen org is cached even when the check below then replaces the column's
                   // default with the passed filter's org.
                   getPageCache().put("org",defaultOrgid);
                   if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))){
                       if (sFilter != null) {
                           // With a passed filter, the default is the concatenation of every org
                           // condition's value: one condition with value 100 gives "100", two with
                           // 100 and 200 give "100200". The property match ignores case.
                           String transOrg=Stream.of(recombinedFilters).filter(
                                   v-> v.getProperty().equalsIgnoreCase("org")).map(v ->
                                   v.getValue()).map(Object::toString).reduce("", String::concat);
                           commFilter.setDefaultValue(transOrg);
                       } else {
                           commFilter.setDefaultValue(defaultOrgid);
                       }
                   }
               }
            } else if ("realaccountdate".equals(field)) {// 清空起始、截止日期的默认值
                // Date defaults are cleared only when a filter was passed, so the column then
                // starts with no default.
                if (sFilter != null) {
                    commFilter.setDefValue("");
                    commFilter.setDefaultValue("");
                }
            } else if ("billstatus".equals(field)) {
                // Only the first billstatus condition is used, and its property must match
                // exactly. With "!=" the defaults are every combo value except the filtered one,
                // otherwise only the equal value: for choices X, Y, Z, billstatus != X gives Y and
                // Z, and = Y gives Y. A value matching no choice leaves an empty default list.
                if (recombinedFilters != null) {
                    List<QFilter> billStatusFilters = Stream.of(recombinedFilters).filter(
                            v -> v.getProperty().equals("billstatus")).collect(Collectors.toList());
                    if (!billStatusFilters.isEmpty()) {
                        // TODO 考虑复制 过滤是 in 的转换
                        String cp = billStatusFilters.get(0).getCP();
                        String value = billStatusFilters.get(0).getValue().toString();
                        // 3种： 暂存 已提交 已审核/已完成，一般只有一种
                        List<Object> defaultVals = new ArrayList<>(4);
                        if ("!=".equals(cp)) {
                            commFilter.getComboItems().stream().filter(item -> !item.getValue().equals(value))
                                    .forEach(item -> defaultVals.add(item.getValue()));
                        } else {
                            commFilter.getComboItems().stream().filter(item -> item.getValue().equals(value))
                                    .forEach(item -> defaultVals.add(item.getValue()));
                        }
                        commFilter.setDefaultValues(defaultVals);
                    }
                }
            }
        }
    }

    /**
     * 显示资产卡片编辑页
     *
     * @param args        列表行点击事件参数
     */
    private void showAssetCardEditForm(HyperLinkClickArgs args) {
        // The cast expects the click to come from the bill list grid.
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        // 获取当前行标识值
        Object assetCardId = evt.getCurrentRow().getPrimaryKeyValue();
        // The entry primary key is unboxed to long; it picks which financial entry's card is
        // opened.
        long entryId = (long) evt.getCurrentRow().getEntryPrimaryKeyValue();
        // 列表模型
        String billFormId = ((ListView)this.getView()).getEntityTypeId();
        // 初始化的资产卡片
        boolean isInitAssetCardView = "fa_asset_initcard".equals(billFormId);
        // The initial-card form keeps its link in originalfincard, and every other form keeps it
        // in fincard.
        String finCardField = isInitAssetCardView ? "originalfincard" : "fincard";
        // 获取财务卡片标识值
        String selectFields = Fa.dot("finentry", finCardField);
        // 这里拿到的数据是全量的，而原查询可能是过滤的，需要全量关联，从资产卡片确取到对应的卡片id
        DynamicObject assetCard = BusinessDataServiceHelper.loadSingleFromCache(assetCardId, "fa_asset_card", selectFields);
        long finCardId = 0;
        DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
        // A card with no entries at all aborts with a business error shown to the user.
        if (CollectionUtils.isEmpty(finEntry)) {
            throw new KDBizException(ResManager.loadKDString("财务卡片数据已不存在，请先核实。",
                    "FaAssetCardListPlugin_1", "fi-fa-formplugin", new Object[0]));

        }
        // Every row is checked, so a row with no linked card aborts even when it is not the
        // clicked one; finCardId stays 0 when no row id matches entryId.
        for (DynamicObject row : finEntry) {
            DynamicObject finCard = row.getDynamicObject(finCardField);
            if (finCard == null) {
                throw new KDBizException(ResManager.loadKDString("财务卡片数据已不存在，请先核实。",
                        "FaAssetCardListPlugin_1", "fi-fa-formplugin", new Object[0]));
            }
            long rowPkValue = (long)row.getPkValue();
            if (rowPkValue != entryId) {
                continue;
            }
            finCardId = finCard.getLong("id");
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billFormId);
        // The form opened is the list's own form for this card, in edit status in a new main tab;
        // the close callback id makes closedCallBack refresh the list.
        showParameter.setPkId(assetCardId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_CLOSE_ASSET_CARD));
        showParameter.setStatus(OperationStatus.EDIT);
        // The chosen financial card id is passed under "finCardId" for the opened form to read.
        showParameter.setCustomParam(SHOW_FORM_PARAM_FIN_ID, finCardId);
        this.getView().showForm(showParameter);
    }

    /**
     * Export hook: each exported entry row has every fin_-prefixed column overwritten with the
     * value from its linked financial card, loaded afresh, and then some rows get
     * fin_addupyeardepre set to zero.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        Map<Long, DynamicObject> realFinMap = new HashMap<>(1);
        List<Long> realCardIds = new ArrayList<>(1);
        String billId = "";
        for (DynamicObject data : datas) {
            long realCardId = data.getLong("id");
            realCardIds.add(realCardId);
            // After the loop, the last row's entity name decides what is loaded, so all rows are
            // taken to share one form.
            billId = data.getDataEntityType().getName();
        }
        String finCardField = "fincard";
        // Same rule as the edit form: initial cards link through originalfincard.
        if ("fa_asset_initcard".equals(billId)) {
            finCardField = "originalfincard";
        }
        // One batch load covers all exported card ids; realFinMap then maps each entry row id to
        // its linked financial card, which may be null.
        DynamicObject[] assertCards = BusinessDataServiceHelper.load(billId,
                "id,finentry,finentry." + finCardField,
                new QFilter("id", "in", realCardIds).toArray());
        for (DynamicObject assertCard : assertCards) {
            DynamicObjectCollection finCardEntry =  assertCard.getDynamicObjectCollection("finentry");
            for (DynamicObject row : finCardEntry) {
                DynamicObject finCard = row.getDynamicObject(finCardField);
                realFinMap.put(row.getLong("id"), finCard);
            }
        }
        // Keyed by financial card primary key and valued by the export row, so the zeroing below
        // edits the exported row itself.
        Map<Long, DynamicObject> id2FinCardMap = new HashMap<>(16);
        for (DynamicObject data : datas) {

            DynamicObjectCollection finCardEntry = (DynamicObjectCollection) data.get(Fa.dot("finentry"));
            if (!finCardEntry.isEmpty()) {
                // Whether fin_addupyeardepre exists is decided from the first row only; when it is
                // absent, no row joins id2FinCardMap and nothing is zeroed.
                boolean isHaveAddupyeardepreField = finCardEntry.get(0).containsProperty("fin_addupyeardepre");
                for (DynamicObject row : finCardEntry) {
                    // Rows with no linked card keep the values the query returned.
                    if (realFinMap.get(row.getLong("id")) != null) {
                        DynamicObject finCard = realFinMap.get(row.getLong("id"));

                        if (isHaveAddupyeardepreField) {
                            id2FinCardMap.put((Long) finCard.getPkValue(), row);
                        }

                        // 获取导出所有的字段
                        DataEntityPropertyCollection assetEntryExportProps = row.getDynamicObjectType().getProperties();
                        for (IDataEntityProperty exportProp : assetEntryExportProps) {
                            String exportPropName = exportProp.getName();
                            // Taking the last split piece strips the prefix: "fin_basecurrency"
                            // splits into "" and "basecurrency", so the card's basecurrency field
                            // is read.
                            String[] finFieldSplit = exportPropName.split("fin_");
                            String finField = finFieldSplit[finFieldSplit.length - 1];
                            // 过滤非财务卡片字段
                            if (!exportPropName.contains("fin_")) {
                                continue;
                            }
                            // 基础资料、其他核算维度
                            if (exportProp instanceof BasedataProp || exportProp instanceof OrgProp
                                    || exportProp instanceof UserProp || exportProp instanceof AssistantProp) {
                                // The getter is chosen by the column's property type so the value
                                // keeps that type; any type not listed is written as a string.
                                row.set(exportPropName, finCard.getDynamicObject(finField));
                            } else if (exportProp instanceof DateProp) {
                                row.set(exportPropName, finCard.getDate(finField));
                            } else if (exportProp instanceof AmountProp || exportProp instanceof DecimalProp) {
                                row.set(exportPropName, finCard.getBigDecimal(finField));
                            } else if (exportProp instanceof BooleanProp) {
                                row.set(exportPropName, finCard.getBoolean(finField));
                            } else if (exportProp instanceof LongProp) {
                                row.set(exportPropName, finCard.getLong(finField));
                            } else if (exportProp instanceof IntegerProp) {
                                row.set(exportPropName, finCard.getInt(finField));
                            } else {
                                row.set(exportPropName, finCard.getString(finField));
                            }
                        }

                        // 只导出主本位币和原币，使用 finCard 中查询到的 basecurrency 和 currency 赋值
                        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(finCard.getLong(Fa.id("basecurrency")), "bd_currency");
                        if (assetEntryExportProps.containsKey("fin_basecurrency")) {
                            row.set("fin_basecurrency", currency);
                        }
                        if (assetEntryExportProps.containsKey("fin_currency")) {
                            DynamicObject finCurrency = BusinessDataServiceHelper.loadSingleFromCache(finCard.getLong(Fa.id("currency")), "bd_currency");
                            row.set("fin_currency", finCurrency);
                        }
                    }
                }
            }
        }

        // AddUpYearDepreUtils decides which card ids qualify, working from the map built above.
        List<Long> addupyeardepreSetZeroFinCardIdList = AddUpYearDepreUtils.getAddupyeardepreSetZeroFinCardIdList(id2FinCardMap);

        // 将符合条件的累计折旧置为0。
        for (Long findCardId : addupyeardepreSetZeroFinCardIdList) {
            DynamicObject findCard = id2FinCardMap.get(findCardId);
            // Returned ids that are not in the map are skipped.
            if(Objects.isNull(findCard)){
                continue;
            }
            findCard.set("fin_addupyeardepre", BigDecimal.ZERO);
        }
    }

    /**
     * 获取联查数据集合
     *
     * @param type type
     * @return idList
     */
    private List<Long> getLinkQueryId(String type) {
        String linkQueryInfoJson = getPageCache().get(
                "filtercontainerap_linkQueryPkIdCollection");
        // The result stays the immutable empty list when the cache entry is blank or the JSON
        // fails to parse; a parse error is logged and an empty result is returned.
        List linkQueryInfoList = Collections.EMPTY_LIST;
        List<Long> rsList = new ArrayList<>();
        Set<Long> orgSet = new HashSet<>();
        try {
            if (!kd.bos.util.StringUtils.isBlank(linkQueryInfoJson)) {
                linkQueryInfoList = JSONUtils.cast(linkQueryInfoJson, List.class);
            }
        } catch (IOException e) {
            logger.error("kd.fi.fa.formplugin.FaAssetCardListPlugin：转换缓存中的联查信息时出错", e);
        }
        if (!linkQueryInfoList.isEmpty()) {
            Set<Long> pkIds = new HashSet<>();
            linkQueryInfoList.stream().forEach(r -> {
                // Each entry must be a map whose "pkId" value is a Long; other shapes fail the
                // cast.
                Long pkId = (Long)((Map)r).get("pkId");
                pkIds.add(pkId);
            });
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", pkIds)};
            // Only the org field of each card is loaded. The HashSet drops duplicate orgs, so the
            // result's order does not follow the ids, and get(0) in the caller takes whichever org
            // comes first.
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_asset_card", "org", filters);
            for (DynamicObject finCard : finCards) {
                orgSet.add(finCard.getLong("org.id"));
            }
            // Any type other than "org" gets an empty list, although the load above still runs.
            if ("org".equals(type)) {
                rsList.addAll(orgSet);
            }
        }
        return rsList;
    }
}
