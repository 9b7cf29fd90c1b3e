/*
 * Drives the list of initial asset cards and the close and reopen of asset book initialization
 * from that list. setFilter narrows the list to initial, original cards and stores the chosen org
 * and depreciation-use ids in the page cache. getFilter rebuilds asset book filters from those
 * cache entries, and setBarStarus, getAssetBookPk and getAssetBookDy all depend on it, so
 * setFilter must have run before any menu action. Closing initialization first checks real cards,
 * then runs a remote reconciliation per book, and only then executes the close operation. A failed
 * reconciliation result is cached and later opened in a new tab, either at once or through
 * confirmCallBack.
 */
package kd.fi.fa.formplugin.assetcard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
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
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * <p>  资产卡片初始化列表界面插件 </p>
 *
 */
public class FaAssetCardInitListPlugin extends AbstractListPlugin {

    /**
     * Used only by reconciliation, to log the service result and any exception it raises.
     */
    private static final Log logger=LogFactory.getLog(FaAssetCardInitListPlugin.class);
    /**
     * Holds the first org id of the main org filter as a string; setFilter writes it, and
     * getFilter and the todyndepre action read it.
     */
    private static final String PAGECACHE_ORG_ID = "pagecache.orgId";
    /**
     * Holds the depreciation-use ids as one separator-joined string, or null when the list has no
     * depreciation-use filter, in which case getFilter adds no depreuse condition.
     */
    private static final String PAGECACHE_DEPREUSE_ID = "pagecache.depreuseId";
    /**
     * 对账检查回调的callbackid
     * */
    private static final String CALL_BACK_RECONCILIATION = "call_back_reconciliation";

    /**
     * 缓存对账检查返回值
     * */
    private static final String CACHE_RECONCILIATION_RES = "cache_reconciliation_res";

    /**
     * setFilter builds the cached string with this separator and getFilter splits on it, so both
     * must use the same value.
     */
    private static final String DEPRE_USE_ID_SEPARATOR = ",";

    /**
     * 默认隐藏、通过快捷键显示的按钮
     */
    private static final String[] HIDE_BTN = new String[]{"btn_delsysbotp"};

    /**
     *
     * 功能描述：查询列表前进行过滤
     * <p>参数说明</p>
     * @param e 事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The event's filter list is changed in place, so the removals and additions below take
        // effect on the list query itself.
        List<QFilter> qFilters = e.getQFilters();
        // 移除bos中异常的可能导致异常的空参数
        qFilters.removeIf(Objects::isNull);
        // Keeps only cards flagged as initial cards ("1"), combined with the original-data
        // condition below.
        qFilters.add(new QFilter("initialcard", QCP.equals, "1"));
        
        qFilters.add(new QFilter("originaldata", QCP.equals, Boolean.TRUE));

        // Without a main org filter the cache is left as it was, but setBarStarus below still runs
        // on those earlier values.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            // The filter value is cast to a List of org ids, and only its first element is cached;
            // for example [100, 200] stores "100".
            List orgIds = (List) mainOrgQFilter.getValue();

            Object depreuseId = null;
            // The first filter on depreuse.id wins, and the loop stops there.
            for (QFilter filter : qFilters) {
                if ("depreuse.id".equals(filter.getProperty())) {
                    depreuseId = filter.getValue();
                    break;
                }
            }

            IPageCache pageCache = this.getPageCache();
            pageCache.put(PAGECACHE_ORG_ID, orgIds.get(0).toString());
            if(null != depreuseId) {
                // A single Long is stored as its own string, while a List is stored as one string
                // built with DEPRE_USE_ID_SEPARATOR so that getFilter can split it again. A value
                // of any other type leaves the earlier cache entry untouched.
                if(depreuseId instanceof Long) {
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreuseId.toString());
                } else if(depreuseId instanceof List) {
                    String depreUserIdStr = Fa.join((List<Object>)depreuseId, DEPRE_USE_ID_SEPARATOR);
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreUserIdStr);
                }
            } else {
                // Clearing the entry makes getFilter match books of every depreciation use in the
                // org.
                pageCache.put(PAGECACHE_DEPREUSE_ID, null);
            }
        }
        // Runs after the cache writes, so the closeinit button reflects the filter just applied.
        setBarStarus();
    }

    /**
     *
     * 功能描述: 设置过滤面板的组织下拉项和默认值
     * <p>参数说明</p>
     * @param filtercontainerinitargs 过滤面板初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        // Assumes every common filter column is a CommonFilterColumn, because each one is cast
        // without a check below.
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            // The org column can appear under any of three field names, and each gets the same
            // combo list and default.
            if ("org.id".equals(field) || "org.name".equals(field) || "org.number".equals(field)) {
                String entityId = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
                // The combo items are limited to orgs returned by FaPermissionUtils for this
                // filter container's entity.
                List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombos(entityId);
                
                commFilter.setComboItems(comboItems);
                //如果查询过滤面板组织数据有值，那么取默认组织，设置到pagecache中，并回显到过滤面板
                if (null != comboItems && comboItems.size() > 0) {
                    // The default org is cached under the key "org", which is separate from
                    // PAGECACHE_ORG_ID, and also shown as the column default.
                    String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    this.getPageCache().put("org", defaultOrgid);
                    commFilter.setDefaultValue(defaultOrgid);
                }
                // A custom "org" parameter from the caller is applied after the computed default,
                // so it takes precedence; the "org" cache entry still holds the computed default.
                String orgFilterObjId = (String) paramMap.get("org");
                if (orgFilterObjId != null) {
                    commFilter.setDefaultValue(orgFilterObjId);
                }
            }
        }
    }
    /**
     *
     * 功能描述: 将过滤面板选中的组织写入缓存
     * <p>参数说明</p>
     * @param args 过滤面板搜索参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Filter values arrive grouped under customfilter, schemefilter and fastfilter. Only the
        // custom group updates the cache; the scheme and fast branches return without changes.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null) {
            if (customlist.size() == 0) {
                return;
            } else {
                for (int i = 0; i < customlist.size(); i++) {
                    Map<String, List<Object>> customFilter = customlist.get(i);
                    List<Object> listValue = customFilter.get("Value");
                    List<Object> listFieldName = customFilter.get("FieldName");
                    // FieldName and Value are parallel lists read at the same index j. Each org.id
                    // entry overwrites the "org" cache entry, so the last one found wins.
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if (listFieldName.get(j).equals("org.id")) {
                            String key = (String) listValue.get(j);
                            this.getPageCache().put("org", key);
                        }
                    }
                }
            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0) {
                return;
            } else {
                return;
            }
        } else {
            if (fastlist != null) {
                if (fastlist.size() == 0) {
                    return;
                }
            }
        }
    }

    /**
     *
     * 功能描述:  过滤面板中该字段的F7过滤
     * <p>参数说明</p>
     * @param e F7选择前事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
        	// 生效的账簿对应的组织
    		List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_asset_initcard");
    		// Restricts the org F7 to ids returned by FaPermissionUtils for this page and
    		// fa_asset_initcard; an empty id list leaves nothing to select.
    		e.getQfilters().add(new QFilter("id", QCP.in, orgIds));
        }
    }

    /**
     *
     * 功能描述: 绑定菜单事件
     * <p>参数说明</p>
     * @param evt 菜单点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("todyndepre".equals(evt.getItemKey())) {
            IPageCache pageCache = this.getPageCache();
            List<QFilter> filters = new ArrayList<>();
            // Parses the org id cached by setFilter; unlike getFilter, this ignores the cached
            // depreciation use and selects only by org and main-book flag.
            filters.add(new QFilter("org.id", QCP.equals,Long.parseLong(pageCache.get(PAGECACHE_ORG_ID))));
            filters.add(new QFilter("ismainbook", QCP.equals, "1"));
            DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook",
                    "id,startperiod,curperiod", filters.toArray(new QFilter[0]));

            if (assetBook == null) {
                throw new KDBizException(ResManager.loadKDString("\u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u548c\u6298\u65e7\u7528\u9014\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u8d26\u7c3f\u3002", "FaAssetCardInitListPlugin_0", "fi-fa-formplugin", new Object[0]));
            }
            // The book must still be in its starting period; for example startperiod 101 with
            // curperiod 101 passes, while curperiod 102 throws.
            if (assetBook.getLong("startperiod") != assetBook.getLong("curperiod")) {
                throw new KDBizException(ResManager.loadKDString("\u5bf9\u5e94\u8d26\u7c3f\u5df2\u7ed3\u675f\u521d\u59cb\u5316\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u3002", "FaAssetCardInitListPlugin_1", "fi-fa-formplugin", new Object[0]));
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fa_dyndepre");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens fa_dyndepre in a new main tab, passing the found book id as "bookid".
            param.setCustomParam("bookid", assetBook.get("id"));
            this.getView().showForm(param);
        } else if ("closeinit".equals(evt.getItemKey())) {
        	// Reads the org ids currently chosen in the list's control filters and converts each
        	// to a long through its string form.
        	List<Object> orgList = getControlFilters().getFilter("org.id");
        	List<Long> selectOrg = new ArrayList<>(1);
        	for(Object org : orgList){
		        long orgId = Long.parseLong(org.toString());
		        selectOrg.add(orgId);
        	}
        	 // Looks for real cards in those orgs with source INITIAL, business status ADD and
        	 // justrealcard false. Any single match blocks closing initialization.
        	 QFilter qFilter=new QFilter("org.id",QCP.in,selectOrg);
        	 qFilter.and("sourceflag", QCP.equals, "INITIAL");
        	 qFilter.and("bizstatus", QCP.equals, "ADD");
        	 qFilter.and("justrealcard", QCP.equals, false);
        	 boolean exists=QueryServiceHelper.exists("fa_initcard_real", qFilter.toArray());
        	 if(exists) {
	        	 throw new KDBizException(
	                      new LocaleString(String.format(ResManager.loadKDString("\u7ed3\u675f\u521d\u59cb\u5316\u5931\u8d25\uff1a\u521d\u59cb\u5316\u5b9e\u7269\u5361\u7247\u672a\u751f\u6210\u8d22\u52a1\u5361\u7247\u6216\u8d22\u52a1\u5361\u7247\u672a\u5ba1\u6838\u3002", "FaAssetCardInitListPlugin_2", "fi-fa-formplugin", new Object[0]))).toString());
        	 }
            // getAssetBookDy throws unless exactly one book matches the cached filters, so this
            // loop runs once.
            DynamicObject[] assetBooks = this.getAssetBookDy();
            for (DynamicObject assetBook : assetBooks) {
                Object assetBookPk = assetBook.get("id");
                // Reconciliation in prompt mode; a false result means the user was shown a confirm
                // box or a message, and closing stops before closeInit.
                boolean res = reconciliation(assetBookPk, true);
                if(!res) {
                    return;
                }
            }
            closeInit(assetBooks);
            // Refreshes the closeinit button after the book status has changed.
            setBarStarus();
        } else if ("anticloseinit".equals(evt.getItemKey())) {
            // 反结束初始化
            DynamicObject[] assetBooks = this.getAssetBookDy();
            // Reopening initialization skips the real-card check and reconciliation and goes
            // straight to the operation on the single book.
            antiCloseInit(assetBooks);
            setBarStarus();
        } else if ("reconciliation".equals(evt.getItemKey())) {
            Object assetBookPk = this.getAssetBookPk();
            // Manual mode opens the result tab directly, and its boolean result is ignored here.
            reconciliation(assetBookPk, false);
        }
    }

    /**
     * Disables closeinit first, then enables it if any book matching the cached filters has a
     * status other than "C". For example, statuses "C" and "A" enable it, while no matching books
     * leave it disabled.
     */
    private void setBarStarus() {
        // With an empty page cache, getFilter returns no conditions and every fa_assetbook row is
        // checked.
        List<QFilter> qfList = this.getFilter();
        DynamicObjectCollection assetbooks = QueryServiceHelper
                .query("fa_assetbook", "status", qfList.toArray(new QFilter[0]));
        this.getView().setEnable(Boolean.FALSE, new String[] {"closeinit"});
        for (DynamicObject assetbook : assetbooks) {
            if (!"C".equals(assetbook.get("status"))) {
                this.getView().setEnable(Boolean.TRUE, new String[] {"closeinit"});
            }
        }
    }

    /**
     * 确认对话框关闭事件
     *
     * @param evt
     *            对话框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult evtResult = evt.getResult();

        // Only a Yes answer to the reconciliation confirm opens the cached result; other callback
        // ids and answers are ignored.
        if (MessageBoxResult.Yes == evtResult && CALL_BACK_RECONCILIATION.equals(callBackId)) {
            this.showReconciliationTab();
        }
    }

    /**
     * 绑定完数据后的事件
     *
     * @param e  参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the shortcut button and registers the shortcut each time data is bound.
        this.setShortCuts();
    }

    /**
     * 页面内定义事件
     *
     * @param e 参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Matches the event name case-insensitively. The button is shown only when the argument
        // equals the exact string "[16,77]"; any other key string leaves it hidden.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // 如果是以下快捷键，让以下按钮显示
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, HIDE_BTN);
            }
        }
    }
    /**
     *
     * 功能描述: 设置快捷键shift+m
     */
    private void setShortCuts() {
        // 默认隐藏按钮，快捷键触发后显示
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
        // 快捷键配置
        JSONArray arrayItem = new JSONArray();
        // 声明对象
        JSONObject item = new JSONObject();
        // keyUp前端触发的事件
        item.put("type", "keyUp");
        // shift+m
        item.put("shortCuts", "shift+m");
        // The client action payload is nested twice: the action array holds one array, which holds
        // the single shortcut item.
        arrayItem.add(item);
        IFormView formView = this.getView();
        // 调用前台事件的插件
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // 前端动作参数
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        // Sends the registration to the client, and the client later reports key presses back
        // through customEvent.
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * 获取账簿的主键
     *
     * @return 账簿主键
     */
    private Object getAssetBookPk() {

        List<QFilter> qfList = this.getFilter();
        // Adds the main-book flag to the cached org and depreciation-use filters, so the
        // reconciliation menu targets the main book only.
        qfList.add(new QFilter("ismainbook", QCP.equals, "1"));
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id",
                qfList.toArray(new QFilter[0]));

        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("\u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u548c\u6298\u65e7\u7528\u9014\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u8d26\u7c3f\u3002", "FaAssetCardInitListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }

        // Throws when no main book matches, so callers always receive a non-null id.
        return assetBook.get("id");
    }

    /**
     * 获取查询面板的过滤条件
     *
     * @return 过滤列表
     */
    private List<QFilter> getFilter() {
        IPageCache pageCache = this.getPageCache();
        List<QFilter> qfList = new ArrayList<>(1);
        // The org condition is added only when setFilter has cached an org.
        String orgIdStr = pageCache.get(PAGECACHE_ORG_ID);
        if (orgIdStr != null) {
            QFilter qfOrg = new QFilter("org.id", QCP.equals, Long.parseLong(orgIdStr));
            qfList.add(qfOrg);
        }
        String depreuseIdStr = pageCache.get(PAGECACHE_DEPREUSE_ID);
        if (StringUtils.isNotBlank(depreuseIdStr)) {
            List<Long> depreuseIds = new ArrayList<>();
            // Blank pieces are skipped and each id is trimmed; for example "11, ,12" becomes [11,
            // 12].
            for (String idStr : depreuseIdStr.split(DEPRE_USE_ID_SEPARATOR)) {
                if (StringUtils.isNotBlank(idStr)) {
                    depreuseIds.add(Long.parseLong(idStr.trim()));
                }
            }
            qfList.add(new QFilter("depreuse.id", QCP.in, depreuseIds));
        }
        return qfList;
    }

    /**
     * 对账检查
     *
     */
    private boolean reconciliation(Object assetBookId, boolean showTipsWindow) {
        // Loads the book's org and starting period under the aliases org and startperiod, which
        // the getLong calls below rely on.
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook",
                "id,org.id org,startperiod.id startperiod,name",
                new QFilter[] {new QFilter("id", QCP.in, new Object[] {assetBookId})});

        ReconciliationParam param = new ReconciliationParam();
        // Init mode and app number "fa" are set on the param, which is sent to the service as JSON
        // text.
        param.setInit(true);
        param.setAppNumber("fa");
        param.setOrgId(assetBook.getLong("org"));
        param.setBizBookId(assetBook.getLong("id"));
        param.setPeriodId(assetBook.getLong("startperiod"));
        String paramJson = JSONObject.toJSONString(param);
        String result = "";
        try {
            // Calls the remote ReconciliationService; the returned string is cached so that
            // showReconciliationTab can open it later.
            result = (String) DispatchServiceHelper.invokeBizService("fi", "frm",
                    "ReconciliationService", "execute", new Object[] {paramJson});
            getPageCache().put(CACHE_RECONCILIATION_RES, result);
        } catch (Exception e) {
        	logger.info("\u56fa\u5b9a\u8d44\u4ea7\u521d\u59cb\u5316\u5bf9\u8d26\u68c0\u67e5\u5f02\u5e38", e);
            if(e instanceof KDBizException) {
                KDBizException kdex = (KDBizException)e;
                // Error code "2" means the check found differences. The report in args[0] is
                // cached, then either a confirm box is shown (prompt mode) or the tab is opened at
                // once (manual mode).
                if("2".equals(kdex.getErrorCode().getCode())) {
                    //有错误，用浏览窗口展示对账单，让用户决定是否结束初始化，或者处理对账单错误
                    result = kdex.getArgs()[0].toString();
                    getPageCache().put(CACHE_RECONCILIATION_RES, result);
                    if(showTipsWindow) {
                        //弹出确认框
                        this.getView().showConfirm(ResManager.loadKDString("\u5bf9\u8d26\u68c0\u67e5", "FaAssetCardInitListPlugin_3", "fi-fa-formplugin", new Object[0]),
                                String.format(ResManager.loadKDString("%s\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u9700\u8981\u8054\u67e5\u5bf9\u8d26\u6c47\u603b\u8868\u3002", "FaAssetCardInitListPlugin_4", "fi-fa-formplugin", new Object[0]), kdex.getMessage()), MessageBoxOptions.OKCancel, ConfirmTypes.Fail,
                                new ConfirmCallBackListener(CALL_BACK_RECONCILIATION));
                    } else {
                        this.showReconciliationTab();
                    }
                    return false;
                } else if("7".equals(kdex.getErrorCode().getCode())) {
                	this.getView().showMessage(ResManager.loadKDString("\u5bf9\u8d26\u68c0\u67e5", "FaAssetCardInitListPlugin_3", "fi-fa-formplugin", new Object[0]), assetBook.getString("name") + ":" + kdex.getArgs()[0].toString(),
                            MessageTypes.Default);
        			return false;
                } else {
                	this.getView().showMessage(ResManager.loadKDString("\u5bf9\u8d26\u68c0\u67e5", "FaAssetCardInitListPlugin_3", "fi-fa-formplugin", new Object[0]), assetBook.getString("name") + ":" + kdex.getErrorCode().getMessage(),
                            MessageTypes.Default);
        			return false;
                }
            } else {
            	// Exceptions other than KDBizException are shown as full throwable text and also
            	// return false.
            	this.getView().showMessage(ResManager.loadKDString("\u5bf9\u8d26\u68c0\u67e5", "FaAssetCardInitListPlugin_3", "fi-fa-formplugin", new Object[0]), ThrowableHelper.toString(e),
                        MessageTypes.Default);
            	return false;
            }
        } finally {
        	// Runs on both success and failure, so the log shows the empty initial result when the
        	// service threw without setting one.
        	logger.info("\u56fa\u5b9a\u8d44\u4ea7\u521d\u59cb\u5316\u5bf9\u8d26\u68c0\u67e5\u7ed3\u679c\uff1a" + result);
        }
        // In prompt mode a successful check returns true silently. In manual mode a non-null
        // result opens the tab, and a null result shows a tip instead.
        if (!showTipsWindow) {
            // 手动触发，直接弹出
            if (result != null) {
                this.showReconciliationTab();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u9700\u5bf9\u8d26\u3002", "FaAssetCardInitListPlugin_5", "fi-fa-formplugin", new Object[0]));
            }
        }
        return true;
    }

    private void showReconciliationTab() {
        // Nothing opens when the cached result is blank.
        String reconciliationRes = this.getPageCache().get(CACHE_RECONCILIATION_RES);
        if (StringUtils.isNotBlank(reconciliationRes)) {
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("ai_reconciliation_rst_fst");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The cached result string is passed unchanged as the "model" parameter of the result
            // form.
            showParam.setCustomParam("model", reconciliationRes);
            this.getView().showForm(showParam);
        }
    }
    /**
     *
     * 功能描述: 查询列表界面过滤之后得到允许操作的资产账簿
     * @return 资产账簿
     */
    private DynamicObject[] getAssetBookDy() {
        List<QFilter> qfList = this.getFilter();
        // Unlike getAssetBookPk, this applies no main-book condition, so any book matching the org
        // and depreciation-use filters counts.
        DynamicObject[] assetBook = BusinessDataServiceHelper.load("fa_assetbook",
                "id,org,status,depreuse,startperiod,curperiod", qfList.toArray(new QFilter[0]));

        if (assetBook.length == 0) {
            throw new KDBizException(ResManager.loadKDString("\u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u548c\u6298\u65e7\u7528\u9014\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u8d26\u7c3f\u3002", "FaAssetCardInitListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        // More than one book is rejected, which keeps the close and reopen operations on a single
        // book.
        if (assetBook.length > 1) {
            throw new KDBizException(ResManager.loadKDString("\u591a\u8d26\u7c3f\u4e0d\u5141\u8bb8\u901a\u8fc7\u8d44\u4ea7\u5361\u7247\u521d\u59cb\u5316\u5217\u8868\u7ed3\u675f\u521d\u59cb\u5316\u548c\u53cd\u521d\u59cb\u5316\u3002", "FaAssetCardInitListPlugin_6", "fi-fa-formplugin", new Object[0]));
        }
        return assetBook;
    }

    /**
     * 结束初始化
     *
     * @param assetbook
     *            账簿
     */
    private void closeInit(DynamicObject[] assetbook) {
        // Runs the facloseinit operation on the loaded book.
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("facloseinit", "fa_assetbook", assetbook);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            // All error and validation messages are joined with no separator into one exception
            // text, and nothing is joined when the list is empty.
            if(!CollectionUtils.isEmpty(allError)) {
                for(IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(
                    new LocaleString(String.format(ResManager.loadKDString("\u7ed3\u675f\u521d\u59cb\u5316\u5931\u8d25\uff1a%s", "FaAssetCardInitListPlugin_7", "fi-fa-formplugin", new Object[0]), errorInfo.toString())).toString());
        }
        // The success notice is shown only when the operation reports success, since failure
        // throws above.
        this.getView().showSuccessNotification(ResManager.loadKDString("\u7ed3\u675f\u521d\u59cb\u5316\u6210\u529f\u3002", "FaAssetCardInitListPlugin_8", "fi-fa-formplugin", new Object[0]));
    }

    /**
     * 反结束初始化
     *
     * @param assetbook
     *            账簿
     */
    private void antiCloseInit(DynamicObject[] assetbook) {
        // Runs faanticloseinit with a null option argument and handles failure the same way as
        // closeInit.
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("faanticloseinit", "fa_assetbook", assetbook, null);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if(!CollectionUtils.isEmpty(allError)) {
                for(IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(
                    new LocaleString(String.format(ResManager.loadKDString("\u53cd\u521d\u59cb\u5316\u5931\u8d25\uff1a%s", "FaAssetCardInitListPlugin_9", "fi-fa-formplugin", new Object[0]), errorInfo.toString())).toString());
        }
        // The success notice is reached only after a successful reopen, since failure throws
        // above.
        this.getView().showSuccessNotification(ResManager.loadKDString("\u53cd\u521d\u59cb\u5316\u6210\u529f\u3002", "FaAssetCardInitListPlugin_10", "fi-fa-formplugin", new Object[0]));
    }
}
