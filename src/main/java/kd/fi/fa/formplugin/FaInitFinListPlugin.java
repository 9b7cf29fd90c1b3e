/*
 * Drives a list page of initial financial asset cards and the book-level actions run from it.
 * setFilter limits the list to rows with bizperiod 0 and stores the chosen org id and
 * depreciation-use ids in the page cache. getFilter later rebuilds asset-book filters from those
 * cached strings for the switch, close-init, reopen-init and reconciliation-check actions and for
 * the close-init button state. Closing initialization reconciles every matching book first, then
 * checks card master ids, then runs the close operation. Reconciliation output is cached in the
 * page cache and shown in a result tab, either at once or after a confirm dialog handled by
 * confirmCallBack.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.model.ReconciliationParam;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.batch.BatchResult;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 初始化财务卡片列表页面
 */
@SuppressWarnings("unused")
public class FaInitFinListPlugin extends AbstractListPlugin {
    /**
     * Used only inside reconciliation, to log the service outcome and any exception it throws.
     */
    private static final Log logger = LogFactory.getLog(FaInitFinListPlugin.class);

    /**
     * Page-cache flag set to "yes" by filterContainerSearchClick once the user searches with an
     * org.id value; while it is set, filterContainerInit keeps the user's choice and does not
     * apply the computed default org.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    //缓存组织ID
    private static final String PAGECACHE_ORG_ID = "pagecache.orgId";
    //缓存折旧用途ID
    private static final String PAGECACHE_DEPREUSE_ID = "pagecache.depreuseId";

    //"对账提醒"页面回调id
    private static final String CALL_BACK_RECONCILIATION = "call_back_reconciliation";
    //"对账检查结果"缓存key
    private static final String CACHE_RECONCILIATION_RES = "cache_reconciliation_res";

    //折旧用途ID交互分隔符
    private static final String DEPRE_USE_ID_SEPARATOR = ",";

    //追踪实物卡片 opkey
    private static final String OP_TRACKUPREAL = "trackupreal";

    /**
     * Operation keys dispatched by afterDoOperation; CLOSEINIT is also the toolbar item key that
     * setBarStarus enables or disables.
     */
    private static final String ANTICLOSEINIT = "anticloseinit";

    private static final String CLOSEINIT = "closeinit";

    private static final String SWITCH = "switch";

    /**
     * Items hidden by setShortCuts on every data bind and made visible again by customEvent.
     */
    private final static String[] HIDE_BTN = new String[]{"btn_delsysbotp"};

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter list is edited in place, so additions below become part of the list query.
        List<QFilter> qFilters = e.getQFilters();
        // Null entries are removed first because the loop below calls getProperty on every filter.
        qFilters.removeIf(Objects::isNull);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Fixed condition: only rows whose bizperiod equals 0 are listed.
        qFilters.add(new QFilter("bizperiod", QCP.equals, 0L));

        // Cached ids are refreshed only when a main-org filter exists; otherwise the values cached
        // by an earlier call stay in effect.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            List orgIds = (List) mainOrgQFilter.getValue();
            Object depreuseId = null;
            for (QFilter filter : qFilters) {
                if ("depreuse.id".equals(filter.getProperty())) {
                    depreuseId = filter.getValue();
                    break;
                }
            }
            IPageCache pageCache = this.getPageCache();
            // Only the first org id is kept, so with several orgs selected every later book lookup
            // uses that first one; the list must be non-empty or get(0) throws.
            pageCache.put(PAGECACHE_ORG_ID, orgIds.get(0).toString());
            if (null != depreuseId) {
                // A single depreciation use such as 1001L is cached as "1001"; a list such as
                // [1001, 1002] is joined with the separator so getFilter and switchDynamicMethod
                // can split it on "," back into a Long set. Values of any other type leave the
                // previous cache entry untouched.
                if (depreuseId instanceof Long) {
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreuseId.toString());
                } else if (depreuseId instanceof List) {
                    String depreUserIdStr = Fa.join((List<Long>) depreuseId, DEPRE_USE_ID_SEPARATOR);
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreUserIdStr);
                }
            } else {
                // Clearing the entry makes getFilter filter books on the org alone.
                pageCache.put(PAGECACHE_DEPREUSE_ID, null);
            }
        }
        //若存在实物卡片id，进行过滤
        if (null != paramMap.get("realCard")) {
            // A realCard custom parameter restricts the list to cards linked to those real card
            // ids.
            qFilters.add(new QFilter("realcard.id", QCP.in, paramMap.get("realCard")));
        }
        // Recomputed here so the close-init button reflects the ids just cached.
        setBarStarus();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the platform has executed the operation; keys not listed in the switch do
        // nothing further.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_TRACKUPREAL:
                showInitRealCardList();
                break;
            case ANTICLOSEINIT:
                antiCloseInitMethod();
                break;
            case CLOSEINIT:
                closeInitMethod();
                break;
            case SWITCH:
                switchDynamicMethod();
                break;
        }
    }

    /**
     * Finds the asset book for the cached org and depreciation uses and opens the fa_dyndepre form
     * for it in a new main tab. The org id must already be cached, because Long.parseLong on a
     * null string throws NumberFormatException.
     */
    private void switchDynamicMethod() {
        IPageCache pageCache = this.getPageCache();
        String depreUseIdStr = pageCache.get(PAGECACHE_DEPREUSE_ID);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org.id", QCP.equals, Long.parseLong(pageCache.get(PAGECACHE_ORG_ID))));
        if (depreUseIdStr != null) {
            String[] splitDepreUseId = depreUseIdStr.split(",");
            Set<Long> depreUseIdSet = Arrays.stream(splitDepreUseId).map(v -> Long.parseLong(v)).collect(Collectors.toSet());
            filters.add(new QFilter("depreuse.id", QCP.in, depreUseIdSet));
        }
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "id,startperiod,curperiod,ismainbook", filters.toArray(new QFilter[0]));
        // Starts from the first book returned; the loop then prefers any book flagged ismainbook.
        // Example: books A (not main) and B (main) give B.
        DynamicObject assetBook = assetBooks.size() == 0 ? null : assetBooks.get(0);
        if (assetBooks != null) {
            for (DynamicObject book : assetBooks) {
                if (book.getBoolean("ismainbook")) {
                    assetBook = book;
                    break;
                }
            }
        }
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。", "FaInitFinListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        // A book whose current period id differs from its start period id counts as having
        // finished initialization, so the form is refused.
        if (assetBook.getLong("startperiod") != assetBook.getLong("curperiod")) {
            throw new KDBizException(ResManager.loadKDString("对应账簿已结束初始化，不允许操作。", "FaInitFinListPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fa_dyndepre");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("bookid", assetBook.get("id"));
        this.getView().showForm(param);
    }

    /**
     * 结束初始化
     */
    private void closeInitMethod() {
        //获取账簿id
        DynamicObject[] assetBooks = getAssetBookDy();
        // Collects the org of each book for the master id check below; the HashSet removes
        // duplicates when several books share an org.
        Set<Long> orgIdSet = new HashSet<>(4);
        for (DynamicObject assetBook : assetBooks) {
            Object assetBookPk = assetBook.get("id");
            // Each book is reconciled with the confirm dialog enabled. The first failing book
            // returns at once, so no book is checked or closed in that case.
            boolean res = reconciliation(assetBookPk, true);
            if (!res) {
                return;
            }
            orgIdSet.add(assetBook.getLong(Fa.id("org")));
        }
        //校验：当财务初始化卡片的卡片主数据id尚未设置值不允许结束初始化
        this.checkFinRealCardMasterId(orgIdSet);
        // Reached only after every book passed reconciliation and the master id check; closeInit
        // throws on failure, so setBarStarus then does not run.
        closeInit(assetBooks);
        setBarStarus();
    }

    /**
     * 校验：当财务初始化卡片的卡片主数据id尚未设置值不允许结束初始化
     *
     * @param orgIds 组织ids
     */
    private void checkFinRealCardMasterId(Set<Long> orgIds) {
        // Looks for any card in these orgs whose realcardmasterid is still 0 and aborts the close
        // with an exception if one exists. The set is never empty here, because getAssetBookDy
        // throws when no book matches.
        boolean exist = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("org", QCP.in, orgIds), new QFilter("realcardmasterid", QCP.equals, 0)});
        if (exist) {
            String msg = ResManager.loadKDString("财务卡片的[卡片主数据ID]字段未成功升级，请先升级。", "FaInitFinListPlugin_2", "fi-fa-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * 反结束初始化
     */
    private void antiCloseInitMethod() {
        DynamicObject[] assetBooks = getAssetBookDy();
        // antiCloseInit throws on failure, so the button refresh and list update below run only on
        // success.
        antiCloseInit(assetBooks);
        setBarStarus();
        getView().updateView("billlistap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        // Two modes: a tracking mode when the page is opened with a trackDownInitFin parameter,
        // and a normal mode otherwise.
        super.filterContainerInit(filtercontainerinitargs);
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        //追踪下推财务期初卡片 设置参数
        if (null != paramMap.get("trackDownInitFin")) {
            for (FilterColumn listFilter : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String field = commFilter.getFieldName();
                if ("org.name".equals(field)) {
                    // An orgId list parameter preselects those orgs; without it the org combo is
                    // filled from the permission helper, as in normal mode.
                    List<Object> orgIdList = (List<Object>) paramMap.get("orgId");
                    if (orgIdList != null && orgIdList.size() > 0) {
                        commFilter.setDefaultValues(orgIdList);
                    } else {
                        String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
                        List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
                        commFilter.setComboItems(comboItems);
                        if (null != comboItems && comboItems.size() > 0) {
                            String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                            this.getPageCache().put("org", defaultOrgid);
                            // The default org is still stored under the "org" cache key, but it is
                            // applied as the filter default only while the user has not yet
                            // searched with an org.
                            if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                                commFilter.setDefaultValue(defaultOrgid);
                                commFilter.setDefValue(defaultOrgid);
                            }
                        }
                        // An explicit "org" custom parameter overrides whatever default was just
                        // set.
                        String orgFilterObjId = (String) paramMap.get("org");
                        if (orgFilterObjId != null) {
                            commFilter.setDefaultValue(orgFilterObjId);
                        }
                    }
                } else if ("depreuse.name".equals(field)) {
                    // In tracking mode every depreciation-use option is preselected, so traced
                    // cards are not hidden by a single default use.
                    List<Object> depreusesList = new ArrayList<>(16);
                    List<ComboItem> depreuses = commFilter.getComboItems();
                    for (ComboItem comboItem : depreuses) {
                        depreusesList.add(comboItem.getValue());
                    }
                    commFilter.setDefaultValues(depreusesList);
                }
                // Nested inside the common-column loop, so the fast-filter defaults are reapplied
                // once per common column with the same values.
                List<FilterColumn> listFastFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getFastFilterColumns();
                for (FilterColumn listFastFilter : listFastFilterColumns) {
                    String fastField = listFastFilter.getFieldName();
                    switch (fastField) {
                        case "number":
                            // A finNumber parameter preselects card numbers in the number fast
                            // filter; other fast-filter fields are left as they are.
                            List<Object> contractNumber = (List<Object>) paramMap.get("finNumber");
                            if (contractNumber != null && contractNumber.size() > 0) {
                                listFastFilter.setDefaultValues(contractNumber);
                            }
                            break;
                    }
                }
            }
        } else {
            /**
             * 获取commFilter组织的ComObox
             */
            for (FilterColumn listFilter : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String field = commFilter.getFieldName();
                if ("org.id".equals(field) || "org.name".equals(field) || "org.number".equals(field)) {
                    // An initGuide.orgId parameter locks the org filter to that single org and
                    // makes it mandatory; continue skips the permission-based combo list.
                    Object initGuideOrgId = this.getView().getFormShowParameter().getCustomParam("initGuide.orgId");
                    if (initGuideOrgId != null) {
                        // The org is queried only for its name, which captions the single combo
                        // item.
                        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", QCP.equals, initGuideOrgId).toArray());
                        ComboItem c = new ComboItem();
                        c.setValue(initGuideOrgId.toString());
                        c.setCaption(new LocaleString(org.getString("name")));
                        commFilter.setComboItems(Collections.singletonList(c));
                        commFilter.setDefaultValue(initGuideOrgId.toString());
                        commFilter.setDefValue(initGuideOrgId.toString());
                        commFilter.setMustInput(true);
                        continue;
                    }
                    String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
                    List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
                    commFilter.setComboItems(comboItems);
                    if (null != comboItems && comboItems.size() > 0) {
                        String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                        this.getPageCache().put("org", defaultOrgid);
                        if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                            commFilter.setDefaultValue(defaultOrgid);
                            commFilter.setDefValue(defaultOrgid);
                        }
                    }
                    String orgFilterObjId = (String) paramMap.get("org");
                    if (orgFilterObjId != null)
                        commFilter.setDefaultValue(orgFilterObjId);
                } else if ("depreuse.name".equals(field)) {
                    List<ComboItem> depreuses = commFilter.getComboItems();
                    // Normal mode defaults to the first depreciation-use option, so the combo must
                    // contain at least one item.
                    commFilter.setDefaultValue(depreuses.get(0).getValue());
                }
            }
        }

    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Filter values arrive grouped by source: custom, scheme and fast filters.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null) {
            if (customlist.size() == 0) return;
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> customFilter = customlist.get(i);
                // Value and FieldName are parallel lists, so index j pairs a field name with its
                // value.
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    // An org.id value picked by the user is cached under "org", and IS_CLICK_ORG
                    // is set so filterContainerInit stops overriding it.
                    if (listFieldName.get(j).equals("org.id")) {
                        String key = (String) listValue.get(j);
                        this.getPageCache().put("org", key);
                        this.getPageCache().put(IS_CLICK_ORG, "yes");
                    }
                }
            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0) return;
        } else if (fastlist != null && fastlist.size() == 0) {
            return;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // The cast assumes this page was opened as a list, which makes getBillFormId available.
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = parameter.getBillFormId();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            // The org F7 lookup is limited to the org ids returned by the permission helper for
            // this bill form.
            List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), formId);
            e.getQfilters().add(new QFilter("id", QCP.in, orgIds));
        }
    }


    /**
     * 列表点击事件
     *
     * @param evt itemClickevent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        //对账检查
        if ("reconciliation".equals(evt.getItemKey())) {
            // Manual check: takes the single book returned by getAssetBookPk and passes
            // showTipsWindow false, so a result opens its tab directly and a null result shows a
            // tip.
            Object assetBookPk = getAssetBookPk();
            reconciliation(assetBookPk, false);
        } else if ("btn_delsysbotp".equals(evt.getItemKey())) {
            deleteBotp4InitFinCard();
        }
    }

    /**
     * [删除系统关联] 删除选中的财务卡片与业务单据的关联关系
     */
    private void deleteBotp4InitFinCard() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // The primary keys of the selected rows are passed on; an empty selection yields an empty
        // array.
        Object[] finCardIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        FaCardBotpUtil.deleteBotp4InitFinCard(finCardIds);
    }

    /**
     * 追踪实物卡片（已传实物卡片）
     */
    private void showInitRealCardList() {
        // Opens the real card list for the selected initial financial cards in a new main tab.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // The cast assumes Long primary keys on the selected rows.
        List<Long> finCardIds = selectedRows.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());
        QFilter filter = new QFilter("id", QCP.in, finCardIds);
        DynamicObjectCollection initFinCards = QueryServiceHelper.query("fa_initcard_fin", "id,org,number,realcard," +
                "realcard.assetunit assetunit", filter.toArray());
        // Reads the linked real card id and its asset unit through the "assetunit" alias; the Set
        // removes duplicate units.
        List<Long> realCardIdList = initFinCards.stream().map(v -> v.getLong("realcard")).collect(Collectors.toList());
        Set<String> assetUnitList = initFinCards.stream().map(v -> v.getString("assetunit")).collect(Collectors.toSet());
        // Custom parameters carry the real card ids, their asset units and the tracking flag to
        // the opened list.
        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("assetunit", assetUnitList);
        parameter.getCustomParams().put("trackDownInitFin", true);
        parameter.setBillFormId("fa_initcard_real"); //追踪下推参数
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    //判定按钮是否可选
    private void setBarStarus() {
        // Disables close-init first, then enables it if any book matching the cached filters has a
        // status other than "C". Example: books with statuses "C" and "A" leave it enabled; all
        // "C" or no books leave it disabled. With nothing cached, getFilter is empty and every
        // book is queried.
        List<QFilter> qfList = getFilter();
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", "status", qfList.toArray(new QFilter[0]));
        this.getView().setEnable(Boolean.FALSE, new String[]{CLOSEINIT});
        for (DynamicObject assetbook : assetbooks) {
            if (!"C".equals(assetbook.get("status"))) {
                this.getView().setEnable(Boolean.TRUE, new String[]{CLOSEINIT});
            }
        }
    }


    /**
     * 消息弹出页面根据来源进行回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult evtResult = evt.getResult();
        // Only a Yes result on the reconciliation callback opens the result tab; other dialogs or
        // answers are ignored here.
        if (MessageBoxResult.Yes == evtResult && CALL_BACK_RECONCILIATION.equals(callBackId)) {
            //显示"对账检查结果"
            showReconciliationTab();
        }
    }


    /**
     * 界面数据绑定完成后触发事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //快捷键
        setShortCuts();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Only this exact key string makes the hidden items visible; they stay visible until
            // the next afterBindData hides them again.
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, HIDE_BTN);
            }
        }
    }

    private void setShortCuts() {
        // 隐藏菜单
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
        // The client action payload is an array that wraps one array holding a single keyUp item
        // for the shift+m shortcut.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        com.alibaba.fastjson.JSONArray action = new com.alibaba.fastjson.JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    private Object getAssetBookPk() {
        List<QFilter> qfList = getFilter();
        // Uses whatever book queryOne returns for the cached filters and throws a business
        // exception when none matches.
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id", qfList.toArray(new QFilter[0]));
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。", "FaInitFinListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        return assetBook.get("id");
    }

    /**
     * Rebuilds book filters from the page cache. A missing org adds no org condition, and a
     * missing depreciation-use entry adds no use condition. Example: cached "1001,1002" becomes
     * depreuse.id in {1001, 1002}.
     */
    private List<QFilter> getFilter() {
        IPageCache pageCache = this.getPageCache();
        String depreUseIdStr = pageCache.get(PAGECACHE_DEPREUSE_ID);
        List<QFilter> qfList = new ArrayList<>(1);
        String orgIdStr = pageCache.get(PAGECACHE_ORG_ID);
        if (orgIdStr != null) {
            QFilter qfOrg = new QFilter("org.id", QCP.equals, Long.parseLong(orgIdStr));
            qfList.add(qfOrg);
        }
        if (depreUseIdStr != null) {
            // Splits on the literal ",", which matches DEPRE_USE_ID_SEPARATOR used when the string
            // was cached.
            String[] splitDepreUseId = depreUseIdStr.split(",");
            Set<Long> depreUseIdSet = Arrays.stream(splitDepreUseId).map(v -> Long.parseLong(v)).collect(Collectors.toSet());
            QFilter qfDepreuse = new QFilter("depreuse.id", QCP.in, depreUseIdSet);
            qfList.add(qfDepreuse);
        }
        return qfList;
    }

    private void handleBatchResult(BatchResult<DynamicObject, Void> result, String actionName) {
        // On any failure, the summary and per-item details (by name) are both logged and shown;
        // otherwise only the summary is logged and a success notification appears. The org for the
        // log comes from the page cache, so an org must already be cached.
        if (result.hasFailure()) {
            FaOperateLogUtil.addLog("fa_initcard_fin", Long.parseLong(this.getPageCache().get(PAGECACHE_ORG_ID)), actionName, result.getMessage(actionName) + "; " + result.getDetailMessage(v -> v.getString("name")));
            this.getView().showMessage(result.getMessage(actionName), result.getDetailMessage(v -> v.getString("name")), MessageTypes.Default);
        } else {
            FaOperateLogUtil.addLog("fa_initcard_fin", Long.parseLong(this.getPageCache().get(PAGECACHE_ORG_ID)), actionName, actionName);
            this.getView().showSuccessNotification(result.getMessage(actionName));
        }
        // The list is refreshed whenever at least one item succeeded, including partial success.
        if (result.hasSuccess()) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 对账检查
     *
     * @param assetBookId     账簿ID
     * @param showTipsWindow  是否显示消息通知
     * @return
     */
    private boolean reconciliation(Object assetBookId, boolean showTipsWindow) {
        // Builds an init-mode ReconciliationParam for app "fa" from the book's org, id and start
        // period and sends it as JSON to the remote ReconciliationService. Returns true only when
        // the service returns normally; every exception path returns false.
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id,org.id org,startperiod.id startperiod,name",
            new QFilter[]{new QFilter("id", QCP.in, new Object[]{assetBookId})});
        ReconciliationParam param = new ReconciliationParam();
        param.setInit(true);
        param.setAppNumber("fa");
        param.setOrgId(assetBook.getLong("org"));
        param.setBizBookId(assetBook.getLong("id"));
        param.setPeriodId(assetBook.getLong("startperiod"));
        String paramJson = JSONObject.toJSONString(param);
        // Starts as "" so the finally block logs a value even when the call throws.
        String result = "";
        try {
            //do reconciliation
            result = (String) DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{paramJson});
            //cache reconciliation checking result
            this.getPageCache().put(CACHE_RECONCILIATION_RES, result);
        } catch (Exception e) {
            logger.info("固定资产初始化对账检查异常", e);
            if (e instanceof KDBizException) {
                KDBizException kdex = (KDBizException) e;
                // Error code "2": the first exception argument carries the result, which is
                // cached. With tips enabled, a confirm dialog is shown and its Yes answer opens
                // the tab through confirmCallBack; otherwise the tab opens at once.
                if ("2".equals(kdex.getErrorCode().getCode())) {
                    result = kdex.getArgs()[0].toString();
                    //cache reconciliation checking result
                    this.getPageCache().put(CACHE_RECONCILIATION_RES, result);

                    if (showTipsWindow) {
                        this.getView().showConfirm(
                            ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("%s，请检查是否需要联查对账汇总表。", "FaInitFinListPlugin_4", "fi-fa-formplugin", new Object[0]), kdex.getMessage()),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Fail, new ConfirmCallBackListener(CALL_BACK_RECONCILIATION));
                        return false;
                    } else {
                        showReconciliationTab();
                        return false;
                    }
                } else if ("7".equals(kdex.getErrorCode().getCode())) {
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin", new Object[0]),
                            assetBook.getString("name") + ":" + kdex.getArgs()[0].toString(), MessageTypes.Default);
                    return false;
                } else {
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin", new Object[0]),
                        assetBook.getString("name") + ":" +kdex.getErrorCode().getMessage() , MessageTypes.Default);
                    return false;
                }
            } else {
                // Non-business exceptions show the full throwable text.
                this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin", new Object[0]), ThrowableHelper.toString(e), MessageTypes.Default);
                return false;
            }
        } finally {
            // Runs on every path, including the early returns inside the catch block.
            logger.info("固定资产初始化对账检查结果：" + result);
        }
        // With tips disabled, a normal return opens the cached result tab, or shows a "no
        // reconciliation needed" tip when the service returned null. With tips enabled, as in
        // closeInitMethod, a normal return shows nothing.
        if (!showTipsWindow) {
            if (result != null)
                showReconciliationTab();
            else
                this.getView().showTipNotification(ResManager.loadKDString("无需对账。", "FaInitFinListPlugin_5", "fi-fa-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * 显示"对账检查结果"页面
     */
    private void showReconciliationTab() {
        //get reconciliation result
        String reconciliationRes = this.getPageCache().get(CACHE_RECONCILIATION_RES);
        // A blank or absent cached result opens nothing. The cache always holds the latest result,
        // which the confirm callback later reads.
        if (StringUtils.isNotBlank(reconciliationRes)) {
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("ai_reconciliation_rst_fst");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParam.setCustomParam("model", reconciliationRes);
            this.getView().showForm(showParam);
        }
    }

    private DynamicObject[] getAssetBookDy() {
        List<QFilter> qfList = getFilter();
        // Loads full objects rather than query rows because they are passed to executeOperate;
        // throws when no book matches.
        DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,status,depreuse,startperiod,curperiod", qfList.toArray(new QFilter[0]));
        if (assetBooks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。", "FaInitFinListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        return assetBooks;
    }

    /**
     * 结束初始化
     *
     * @param assetbook
     */
    private void closeInit(DynamicObject[] assetbook) {
        // Runs facloseinit on all books in one call. On failure the error and validation messages
        // are joined without a separator and thrown, which aborts the caller.
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("facloseinit", "fa_assetbook", assetbook);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("结束初始化失败：%s","FaInitFinListPlugin_6", "fi-fa-formplugin", new Object[0]), errorInfo.toString())).toString());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("结束初始化成功。", "FaInitFinListPlugin_7", "fi-fa-formplugin", new Object[0]));
    }

    /**
     * 反结束初始化
     *
     * @param assetbook
     */
    private void antiCloseInit(DynamicObject[] assetbook) {
        // Same pattern as closeInit, using the faanticloseinit operation and a null option
        // argument.
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("faanticloseinit", "fa_assetbook", assetbook, null);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("反初始化失败，失败原因：%s","FaInitFinListPlugin_8", "fi-fa-formplugin", new Object[0]), errorInfo.toString())).toString());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。", "FaInitFinListPlugin_9", "fi-fa-formplugin", new Object[0]));
    }

}
