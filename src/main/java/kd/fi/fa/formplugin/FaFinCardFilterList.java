/*
 * Customizes the asset financial card list. It sets up the filter panel's organization,
 * depreciation use, date and original-data items, and caches the chosen organizations in the page
 * cache. It also zeroes the addupyeardepre field on export and on each list page, and blocks
 * unaudit or delete on cards outside the current period. filterContainerInit writes the default
 * org under "org" and the panel's org defaults under CACHE_FILTERORGS. filterContainerSearchClick
 * writes the searched org and depreuse ids under QUEYRUNITFILTER. beforeBindData reads "org" and
 * QUEYRUNITFILTER to query asset books, and afterBindData and filterContainerInit test
 * CACHE_FILTERORGS through filterOrgsIsAllEnableCurSplit.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.po.FaIllegalOperateLogPo;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.AddUpYearDepreUtils;
import kd.fi.fa.utils.FaFormUtils;

/** 
 * 描述: 财务卡片单据列表界面增加过滤条件，并自动刷新。
 */
public class FaFinCardFilterList extends AbstractListPlugin  {

	/**
	 * Property paths used both as filter field names sent by the search panel and as keys of the
	 * map that getPageMap caches.
	 */
	private static final String ORGID= "org.id";
    private static final String DEPREUSEID  ="depreuse.id";
    /**
     * Page-cache key under which getPageMap stores the searched org and depreuse ids as JSON;
     * beforeBindData reads it back.
     */
    private static final String QUEYRUNITFILTER ="queryUnitFilter";
    
    private static final Log log = LogFactory.getLog(FaFinCardFilterList.class);
    
    /**
     * 是否点击组织
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    /**
     * 过滤 table 存到 cache 的 key
     */
    private static final String CACHE_FILTERORGS = "filterOrgs";
    
    /**
     * Receives the error text when beforeDoOperation catches an exception.
     */
    private  static final Log logger = LogFactory.getLog(FaFinCardFilterList.class);
    
    /**
     * Runs on the objects queried for export: when they carry addupyeardepre, every card whose id
     * AddUpYearDepreUtils returns gets that field set to zero in place.
     */
    @Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] queryValues = e.getQueryValues();
		// Only the first row is inspected to decide whether the column is present; when it is
		// absent no row is changed.
		boolean isNotHaveAddUpYearDepreField = !queryValues[0].containsProperty("addupyeardepre");
		if (isNotHaveAddUpYearDepreField) {
			return;
		}
		// Rows keyed by primary key, cast to Long, so ids returned by the utility can be matched
		// back to their objects; a repeated id keeps the last row.
		Map<Long, DynamicObject> id2FinCardMap = new HashMap<>(queryValues.length);
		for (DynamicObject queryValue : queryValues) {
			id2FinCardMap.put((Long) queryValue.getPkValue(), queryValue);
		}
		List<Long> addupyeardepreSetZeroFinCardIdList = AddUpYearDepreUtils
				.getAddupyeardepreSetZeroFinCardIdList(id2FinCardMap);
		for (Long findCardId : addupyeardepreSetZeroFinCardIdList) {
			DynamicObject findCard = id2FinCardMap.get(findCardId);
			// Ids returned by the utility that are not among the exported rows are skipped.
			if (Objects.isNull(findCard)) {
				continue;
			}
			findCard.set("addupyeardepre", BigDecimal.ZERO);
		}
	}

	/**
	 * Installs the provider below so list pages get the same addupyeardepre handling as exports.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		IFormView view = this.getView();
		args.setListDataProvider(new FaFinCardListDataProvider(view));
	}

	/**
	 * Data provider that lets the base class load each page, then passes the rows and the query's
	 * entity name to AddUpYearDepreUtils, which adjusts the addupyeardepre column before the rows
	 * are returned.
	 */
	public static class FaFinCardListDataProvider extends ListDataProvider {
		private final IFormView view;

		public FaFinCardListDataProvider(IFormView view) {
			this.view = view;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// The entity name tells the utility which card form the rows belong to.
			String formId = getQueryBuilder().getEntityName();
			AddUpYearDepreUtils.handleAddupYeardepreListField(rows, formId);
			return rows;
		}

	}

	/**
	 * Registers a keyUp shortcut on the client through IClientViewProxy; the action payload is an
	 * array wrapping the array of shortcut items. customEvent handles events named shortCuts.
	 */
	private void setShortCuts() {
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		// 键盘事件[shift+m]
		item.put("type", "keyUp");// 键盘事件类型
		item.put("shortCuts", "shift+m");// 快捷键； Shift + M
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The event name is compared case-insensitively, but only arguments exactly equal to
		// "[16,77]" reveal the fetchdepreinfo button, which beforeBindData hides on each bind.
		if (e.getEventName().equalsIgnoreCase("shortCuts")) {
			String key = e.getEventArgs();
			if ("[16,77]".equals(key)) {
				this.getView().setVisible(true, "fetchdepreinfo");
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 弹窗获取折旧信息
		if ("fetchdepreinfo".equals(itemKey)) {
			// Nothing happens without a selected row.
			Object[] pkArr = FaUtils.getSelectedPks(this.getView());
			if (pkArr.length == 0) {
				return;
			}
			// 获取选中财务卡片账簿和主卡id
			DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "assetbook,assetbook.curperiod,realcard.masterid",
					new QFilter("id", "in", pkArr).toArray());
			// The book id comes from the first returned card only, while master ids of all
			// selected cards go into a set, so repeated masters collapse to one.
			long bookid = fincards.get(0).getLong("assetbook");
			Set<Object> masterIdSet = fincards.stream().map(v -> v.get("realcard.masterid")).collect(Collectors.toSet());

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fa_deprehelp");
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			// The depreciation help form receives both values in one map under the custom param
			// "data".
			Map data = new HashMap();
			data.put("assetBookId", bookid);
			data.put("masterids", masterIdSet);
			parameter.setCustomParam("data", data);
			this.getView().showForm(parameter);
		}
	}

    /**
     * Reads the fa_card_fin parameter list.limit.filter before the form opens and stores it in the
     * show parameter's custom params, where listColumnCompareTypesSet reads it back for each
     * column.
     */
    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		//获取卡片操作交互功能开关
    	String limitFilterKeys  = FaBillParamUtils.getStringValue(null, null, "fa_card_fin", "list.limit.filter", false);
		e.getFormShowParameter().getCustomParams().put("list.limit.filter", limitFilterKeys);
    	
	}
	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		//当卡片交互功能打开[表单自定义参数list.limit.filter],列表字段过滤项只显示等于和在列值范围内
		String limitFilterKeys  = (String) this.getView().getFormShowParameter().getCustomParam("list.limit.filter");
		if(StringUtils.isEmpty(limitFilterKeys)) {
			return;
		}
		// The parameter is a comma-separated list of list field keys, e.g. "number,name" gives the
		// set {number, name}; other columns keep all compare types.
		String[] split = limitFilterKeys.split(",");
		Set<String> fieldSet = Arrays.stream(split).collect(Collectors.toSet());
		String colKey = args.getListFieldKey();
		if(fieldSet.contains(colKey)) {
			Iterator<ListColumnCompareType> filterItemIt =args.getListColumnCompareTypes().iterator();
			while(filterItemIt.hasNext()) {
				ListColumnCompareType filterItem =   filterItemIt.next();
				String id = filterItem.getId();
				// Compare types whose id is neither "67" nor "60" are removed through the
				// iterator, which allows removal while walking the list.
				if(!"67".equals(id)&& !"60".equals(id) ) {
					filterItemIt.remove();
				}
			}
		}
	}

	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //加个排序，使操作结果跟过滤条件在同一组织显示
        String orderBy="org.id asc";
        e.setOrderBy(orderBy);
    }

    /**
     * For each filter entry from the search panel, strips null and "" from its Value and FieldName
     * lists in place. When a field name equals org.id, the values are stored under that key only
     * if any remain; for depreuse.id they are stored even if empty. A later entry overwrites an
     * earlier one. The map, even when empty, is cached as JSON under QUEYRUNITFILTER.
     */
    private void getPageMap(List<Map<String, List<Object>>> customlist, Map<String, List<Object>>pageMap){
        List<Object> nullList = new ArrayList<>();
        nullList.add(null);
        nullList.add("");
        for (int i = 0; i < customlist.size(); i++) {
            Map<String, List<Object>> map = customlist.get(i);
            List<Object> listValue = map.get("Value");
            List<Object> listFieldName = map.get("FieldName");
            // removeAll drops every occurrence, e.g. Value [1, "", null] becomes [1].
            listValue.removeAll(nullList);
            listFieldName.removeAll(nullList);
            for (int j = 0; j < listFieldName.size(); j++) {
                if(CollectionUtils.isEmpty(listValue)){}
                if(listFieldName.get(j).equals(ORGID)&&!listValue.isEmpty()){
                    pageMap.put(ORGID,listValue);
                }
                if(listFieldName.get(j).equals(DEPREUSEID)&&!listFieldName.isEmpty()){
                    pageMap.put(DEPREUSEID,listValue);
                }
            }
        }
        this.getPageCache().put(QUEYRUNITFILTER, SerializationUtils.toJsonString(pageMap));
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    	
    	// The fetchdepreinfo button starts hidden on every bind; only the shortcut handled in
    	// customEvent shows it again.
    	this.getView().setVisible(false,"fetchdepreinfo");
    	
    	BillList list = (BillList) this.getControl("billlistap");
    	// Without column setup args the method returns here, so neither the summary check nor the
    	// shortcut registration runs on that bind.
    	if (list.getBeforeCreateListColumnsArgs() == null){
    		return;
    	}
        Map<String,List<Object>> queryMap;
        String getQueryUnitFilter = this.getPageCache().get(QUEYRUNITFILTER);
        QFilter[] filters = null;
        if(StringUtils.isNotEmpty(getQueryUnitFilter)) {
            // The JSON written by getPageMap is read back as a raw Map, so ids come back as
            // whatever JSON types were stored; each is turned into a String before Long.parseLong.
            queryMap= SerializationUtils.fromJsonString(String.valueOf(getQueryUnitFilter), Map.class);
            List<Object> nullList = new ArrayList<>();
            nullList.add(null);
            nullList.add("");
            List<Object> orgids = queryMap.get(ORGID);
            if (orgids!=null){
            	orgids.remove(nullList);
			}
            List<Object>depreuseids=queryMap.get(DEPREUSEID);
            if (depreuseids!=null){
				depreuseids.remove(nullList);
            }

            List<Long> depreuseidList=new ArrayList<>();
            List<Long> orgidList=new ArrayList<>();
            if(!CollectionUtils.isEmpty(depreuseids)){
                depreuseids.forEach(r->{
                    depreuseidList.add(Long.parseLong(String.valueOf(r)));
                });
            }

            if(!CollectionUtils.isEmpty(orgids)){
                orgids.forEach(r->{
                    orgidList.add(Long.parseLong(String.valueOf(r)));
                });
            }
            // Builds the asset-book filter from whichever id lists are non-empty, e.g. orgs [100]
            // with no depreuses gives the single condition org.id in (100); both lists empty
            // leaves filters null.
            if(CollectionUtils.isEmpty(orgidList)&&CollectionUtils.isEmpty(depreuseidList)){
                filters=null;
            }else if(CollectionUtils.isEmpty(orgidList)&&!CollectionUtils.isEmpty(depreuseidList)){
                QFilter depreFilter=new QFilter(DEPREUSEID, QCP.in,depreuseidList);
                filters = new QFilter[]{depreFilter};
            }else if(!CollectionUtils.isEmpty(orgidList)&&CollectionUtils.isEmpty(depreuseidList)){
                QFilter orgFilter=new QFilter(ORGID, QCP.in,orgidList);
                filters = new QFilter[]{orgFilter};
            }else {
                QFilter orgFilter=new QFilter(ORGID, QCP.in,orgidList);
                QFilter depreFilter=new QFilter(DEPREUSEID, QCP.in,depreuseidList);
                filters = new QFilter[]{orgFilter,depreFilter};
            }
            
        }else {
        	// 查询框中没选值的情况下不设置filters为null，默认管理组织范围内的数据
        	String defaultOrgId = this.getPageCache().get("org");
        	QFilter orgFilter  = defaultOrgId==null? null : new QFilter(ORGID, QCP.equals,Long.valueOf(defaultOrgId));
            filters = new QFilter[]{orgFilter};
        }
    	
    	//若包含多币别的起始期，则以本币显示时，列表上的原值、累计折旧/摊销和净值列不允许汇总，否则，提示币别不同，无法汇总
    	DynamicObjectCollection book= QueryServiceHelper.query("fa_assetbook", "basecurrency", filters);
    	if (book!=null) {
    		// Distinct base currencies across the matched books; more than one, e.g. two books in
    		// different currencies, triggers the column change below.
    		List<Long> basseCurrencyIds = book.stream().map(v->(Long)v.get("basecurrency")).distinct().collect(Collectors.toList());
    		if (basseCurrencyIds.size() > 1) {
        		List<IListColumn> columns = list.getBeforeCreateListColumnsArgs().getListColumns();
        		for (IListColumn column : columns) {
    				if ("originalval".equals(column.getListFieldKey()) || "accumdepre".equals(column.getListFieldKey()) || "networth".equals(column.getListFieldKey())) {
    					// Only the originalval, accumdepre and networth columns are cast to
    					// DecimalListColumn, and setSummary(0) is applied to them.
    					DecimalListColumn c = (DecimalListColumn)column;
    					c.setSummary(0);
    				}
        		}
    		}
    	}
    	
    	// The shortcut is registered only after the column check, and only on binds that have
    	// column args.
    	setShortCuts();
    	
    }
    
    
    /**
     * When every cached filter org has current-period split enabled, the page-cache flag
     * hideVchBtn decides: the text "true" hides the five toolbar items, and any other value or
     * none shows them. Otherwise their visibility is left as it is.
     */
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	if(filterOrgsIsAllEnableCurSplit()) {
    		String showVchBtn = getPageCache().get("hideVchBtn");
    		if("true".equals(showVchBtn)) {
    			getView().setVisible(false, "dap","tblsubmit","tblcheck","importdata","importdetails");
    		}else {
    			getView().setVisible(true, "dap","tblsubmit","tblcheck","importdata","importdetails");
    		}
    	}
    }
    @SuppressWarnings("unchecked")
	@Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // A serialized QFilter passed in by the opening form under "filter"; recombine turns it
        // into an array whose items are matched by property name in the branches below.
        Object sFilter = paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filters2 = null;
		if (sFilter != null) {
			filters = QFilter.fromSerializedString(sFilter + "");
			filters2 = filters.recombine();
		}

		Iterator<FilterColumn> commonFilterIt = listFilterColumns.iterator();
		while (commonFilterIt.hasNext()) {
            // Every common column is cast to CommonFilterColumn; the iterator is kept so that the
            // originaldata column can be removed during the walk.
            CommonFilterColumn commFilter =(CommonFilterColumn) commonFilterIt.next();
            String field = commFilter.getFieldName();
            // The org column may be bound by name, number or id; each form gets the same combo and
            // defaults.
            if("org.name".equals(field) || "assetunit.name".equals(field)||"org.number".equals(field) || ORGID.equals(field)){
            	// 组织过滤
            	String defaultOrgid="";
            	String orgFilterObjId = (String) paramMap.get("org");
            	List<Long> linkQueryOrgIds = FaFormUtils.getLinkQueryId(this.getPageCache(), "org", "fa_card_fin");
            	String billFormId = ((ListView)this.getView()).getEntityTypeId();
            	
            	List<ComboItem> comboItems;
            	// 非财务卡片，默认包含组织下所有启用和禁用的
            	if ("fa_card_fin".equals(billFormId)) {
            		comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombos(billFormId);
            	}else {
            		comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombos(billFormId);
            	}
            	
            	commFilter.setComboItems(comboItems);
                // Default org precedence: an explicit "org" custom param, then org ids from a
                // linked query, then FaUtils choosing from the combo. Linked ids also replace the
                // combo with leaf orgs and default to the first one, leaving defaultOrgid null.
                if (null != comboItems && comboItems.size() > 0) {
                    if (orgFilterObjId!=null){
                        defaultOrgid=orgFilterObjId;
                    }else if(linkQueryOrgIds.size() > 0){
                    	List<Object> orgIds = new ArrayList<>(linkQueryOrgIds.size());
                    	linkQueryOrgIds.forEach(r->{
                    		orgIds.add(r);
                    	});
                    	defaultOrgid=null;
                    	commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos(linkQueryOrgIds));
                    	commFilter.setDefaultValue(orgIds.get(0).toString());
                    }else {
                    	defaultOrgid=FaUtils.getDefaultOrgId(comboItems);
                    }
                    // 把默认查询过滤条件找个地方的缓存,PageCach刷新页面时不会清除
                    this.getPageCache().put("org", defaultOrgid);
                    // Defaults and must-input are applied only while the page cache holds no
                    // isClickOrg value. A passed-in filter wins over defaultOrgid, and each of its
                    // org values is appended in order into one string.
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                    	if (sFilter != null) {
        					String transOrg = Stream.of(filters2).filter(v -> v.getProperty().equalsIgnoreCase("org"))
        							.map(v -> v.getValue()).map(Object::toString)
        							.reduce("", String::concat);
        					commFilter.setDefaultValue(transOrg);
        				} else if (defaultOrgid != null) {
        					commFilter.setDefaultValue(defaultOrgid);
        				}
                    	commFilter.setMustInput(true);
                    }
                }
                // Whatever defaults the column ended with are joined with commas and cached under
                // CACHE_FILTERORGS, even when the combo is empty; filterOrgsIsAllEnableCurSplit
                // parses this text as longs.
                this.getPageCache()
						.put(CACHE_FILTERORGS,
								commFilter.getDefaultValues().stream().map(Object::toString)
										.collect(Collectors.joining(",")));
            } else if ("finaccountdate".equals(field)){
            	// 财务账期过滤
            	if (sFilter != null) {
            		// Dates from the passed filter become yyyy-MM-dd strings to serve as the
            		// column's defaults.
            		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					List finaccountdateDefValue = Stream.of(filters2).filter(v -> v.getProperty().equalsIgnoreCase("finaccountdate"))
							.map(v -> (df.format((Date) v.getValue()))).collect(Collectors.toList());
					commFilter.setDefaultValues(finaccountdateDefValue);
				}else {
					String finaccountdate = (String)paramMap.get("finaccountdate");
	                // When opened with finaccountdate set to "ismainpage", the default is cleared
	                // to an empty string.
	                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
	                    commFilter.setDefaultValue("");
	                }
				}
            } else if("changedate".equals(field)){
            	// 变动日期过滤
                String finaccountdate = (String)paramMap.get("finaccountdate");
                // The same main-page rule clears the change-date default.
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                    commFilter.setDefaultValue("");
                }
            } else if("depreuse.name".equals(field)){
            	//折旧用途过滤
            	List<ComboItem> depreuses = commFilter.getComboItems();
            	List<Long> linkQueryDepreuseIds = FaFormUtils.getLinkQueryId(this.getPageCache(), "depreuse", "fa_card_fin");
            	if(linkQueryDepreuseIds.size()>0){
					List<Object> depreuseIds=new ArrayList<>(linkQueryDepreuseIds.size());
					linkQueryDepreuseIds.forEach(r->{
					      // Linked ids are added as strings before being set as defaults.
					      depreuseIds.add(String.valueOf(r));
				    });

					commFilter.setComboItems(FaPermissionUtils.getDepreuses(linkQueryDepreuseIds));
            		commFilter.setDefaultValues(depreuseIds);
            	} else if (paramMap.containsKey("depreuse")) {
            		commFilter.setDefaultValue(paramMap.get("depreuse").toString());
            	} else if (filters2 != null) {
					String depreUseId = Stream.of(filters2).filter(v -> v.getProperty().equalsIgnoreCase("depreuse"))
							.map(v -> v.getValue()).map(Object::toString).reduce("", String::concat);
					commFilter.setDefaultValue(depreUseId);
				} else if (depreuses != null && depreuses.size() > 0) {
            		commFilter.setDefaultValue(depreuses.get(0).getValue());
            	}
            } else if ("originaldata".equals(field)) {
				// The column stays only when every cached filter org has split enabled and the
				// list is for fa_card_fin, and it defaults to "1" when opened from
				// gl_periodclosedetails or fa_new_depre. It reads CACHE_FILTERORGS, so it sees
				// this call's org value only if the org column came earlier in the list.
				String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();// 单据id
				if (filterOrgsIsAllEnableCurSplit() && "fa_card_fin".equals(billFormId)) {
					if ("gl_periodclosedetails".equals(formShowParameter.getParentFormId())
							|| "fa_new_depre".equals(formShowParameter.getParentFormId())) {
						commFilter.setDefaultValue("1");
					}
				} else {
					commonFilterIt.remove();
				}
			}
        }
       
        // 处理方案过滤中的原始数据过滤项
		List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
		// In the scheme filter, the originaldata column is removed when split is not enabled for
		// all cached orgs; otherwise its combo item with value "1" is dropped.
		Iterator<FilterColumn> schemeFilterIt = schemeFilterColumns.iterator();
		while (schemeFilterIt.hasNext()) {
			SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) schemeFilterIt.next();
			String fieldName = schemeFilterColumn.getFieldName();
			if (!"originaldata".equals(fieldName)) {
				continue;
			}
			if (!filterOrgsIsAllEnableCurSplit()) {
				schemeFilterIt.remove();
				// Only one originaldata column is expected, so the scan stops after removing it.
				break;
			}
			List<ComboItem> comboItems = schemeFilterColumn.getComboItems();
			Iterator<ComboItem> iterator = comboItems.iterator();
			while (iterator.hasNext()) {
				ComboItem next = iterator.next();
				String value = next.getValue();
				if ("1".equals(value)) {
					iterator.remove();
				}
			}

		}
    }


    /**
     * Custom filter values take priority, and scheme values are used only when there is no
     * customfilter list; with neither, the cached QUEYRUNITFILTER keeps its earlier value.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        //将过滤框内的数据保存至pageCache中，以便卡片管理list刷新时利用获取过滤条件进行数据显示
        Map<String,List<Object>> pageMap = new HashMap<>();
        if (customlist!=null){
            getPageMap(customlist,pageMap);
        }else if(schemelist!=null){
            getPageMap(schemelist,pageMap);
        }
        
    }
    
	/**
	 * Checks only unaudit and delete. Selected cards are read from T_FA_CARD_FIN. A card whose
	 * period differs from its business period is compared with its book's current period, and if
	 * it differs from that too it is collected to cancel the operation. Cards whose period equals
	 * the business period are instead logged per org for some entity and operation pairs.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		try {
			FormOperate operate = (FormOperate)args.getSource();
			String operateType = operate.getType();
			if (operateType.equals("unaudit") || operateType.equals("delete")) {
					if (args.getListSelectedData() == null) {
						return;
					}
					List<Object> selectedIdList = new ArrayList<>(args.getListSelectedData().size());
					Iterator<ListSelectedRow> itListSelectedRow = args.getListSelectedData().iterator();
					while (itListSelectedRow.hasNext()) {
						ListSelectedRow dataEntity = itListSelectedRow.next();
						Object id = dataEntity.getPrimaryKeyValue();
						selectedIdList.add(id);
					}
	    			if (selectedIdList.size() != 0) {
	    				List<String> alterNumberList = new ArrayList<>(100);
						List<String> needRefreshNumberList = new ArrayList<>(100);
						Map<String, List<String>> logIllegalFinNumberMap = new HashMap<String, List<String>>(16);
						Map<String, List<String>> logIllegalInitFinNumberMap = new HashMap<String, List<String>>(16);
						// Caches each book's current period, so each book is queried at most once
						// per call.
						Map<Long, Long> bookid2CurPeriodidMap = new HashMap<Long, Long>(16);
						String entityId = operate.getEntityId();
	    				String operateKey = operate.getOperateKey();
						SqlBuilder queryPeriodSql = new SqlBuilder();
	    				queryPeriodSql.append("SELECT "
	    						+ "forg orgId,fassetbookid bookid,fperiodid periodid,fbizperiodid bizperiodid,fnumber number"
	    						+ " FROM "
	    						+ "T_FA_CARD_FIN"
	    						+ " WHERE ", new Object[0]);
	               queryPeriodSql.appendIn("FID", selectedIdList.toArray());
					try (DataSet dsFin = DB.queryDataSet("finlistbeforeDoOperation", new DBRoute("fa"), queryPeriodSql)) {
						// These counters cap the collected numbers; since the checks use <= 100,
						// at most 101 numbers can enter each list.
						int num = 0;
						int needRefreshNum = 0;
						for (Row rowFin : dsFin) {
							String orgId = rowFin.getString("orgId");
							Long periodid = rowFin.getLong("periodid");
							Long bizperiodid = rowFin.getLong("bizperiodid");
							String number = rowFin.getString("number");
							// Equal period and business period skip the book lookup and go to the
							// logging branch.
							if (periodid.longValue() != bizperiodid.longValue()) {
								Long bookId = rowFin.getLong("bookid");
								Long curBookId = bookid2CurPeriodidMap.get(bookId);
								if (curBookId == null) {
									QFilter[] bookFilters = {new QFilter("id", "=", bookId)};
									DynamicObject bookDy = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", bookFilters);
									curBookId = bookDy.getLong("curperiod");
									bookid2CurPeriodidMap.put(bookId, curBookId);
								}
								if (periodid.longValue() != curBookId.longValue()) {
									// An initial card with period 0 and a non-zero business period
									// goes to the refresh list instead of the blocked list.
									if (entityId.equals("fa_initcard_fin") && periodid == 0L && bizperiodid != 0 && needRefreshNum <= 100) {
										needRefreshNumberList.add(number);
										needRefreshNum++;
									} else { // 非本期新增，不能反审核、删除
										if (num <= 100) {
											alterNumberList.add(number);
											num++;
										}
									}
								}
							} else {
								// 记录非标准产品操作日志
								if (entityId.equals("fa_card_fin") && !operateKey.equals("unaudit")){
									List<String> logIllegalFinNumberList = logIllegalFinNumberMap.get(orgId);
									if (logIllegalFinNumberList == null) {
										logIllegalFinNumberList = new ArrayList<>(100);
										logIllegalFinNumberMap.put(orgId, logIllegalFinNumberList);
									}
									if (logIllegalFinNumberList.size() < 100){
										logIllegalFinNumberList.add(number);
									}
								} else if (entityId.equals("fa_initcard_fin") && !operateKey.equals("delete")){
									List<String> logIllegalInitFinNumberList = logIllegalInitFinNumberMap.get(orgId);
									if (logIllegalInitFinNumberList == null) {
										logIllegalInitFinNumberList = new ArrayList<>(100);
										logIllegalInitFinNumberMap.put(orgId, logIllegalInitFinNumberList);
									}
									if (logIllegalInitFinNumberList.size() < 100){
										logIllegalInitFinNumberList.add(number);
									}
								}
							}
						}
					}
					// 插入非标准产品操作日志
	               if (logIllegalFinNumberMap.size() > 0) {
	            	   List<FaIllegalOperateLogPo> logPoList = new ArrayList<>(logIllegalFinNumberMap.size());
	            	   for (Map.Entry<String, List<String>> entry : logIllegalFinNumberMap.entrySet()) {
	            		   String orgId = entry.getKey();
			    			List<String> logIllegalFinNumberList = entry.getValue();
			    			// One log record per org; the message template takes the entity id,
			    			// the operation key and the list of numbers.
			    			String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s","FaFinCardFilterList_0","fi-fa-formplugin",new Object[0]),entityId,operateKey,logIllegalFinNumberList.toString());
			    			FaIllegalOperateLogPo logPo = new FaIllegalOperateLogPo();
			    			logPo.setOrgId(orgId);
			    			logPo.setEntityId(entityId);
			    			logPo.setOperatekey(operateKey);
			    			logPo.setOperateLog(logStr);
			    			logPoList.add(logPo);
	            	   }
	            	   FaOperateLogUtil.insetFaIllegalOperateLog(logPoList);
	               }
	               if (logIllegalInitFinNumberMap.size() > 0) {
	            	   List<FaIllegalOperateLogPo> logPoList = new ArrayList<>(logIllegalInitFinNumberMap.size());
	            	   for (Map.Entry<String, List<String>> entry : logIllegalInitFinNumberMap.entrySet()) {
	            		   String orgId = entry.getKey();
			    			List<String> logIllegalInitFinNumberList = entry.getValue();
			    			String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s","FaFinCardFilterList_0","fi-fa-formplugin",new Object[0]),entityId,operateKey,logIllegalInitFinNumberList.toString());
			    			FaIllegalOperateLogPo logPo = new FaIllegalOperateLogPo();
			    			logPo.setOrgId(orgId);
			    			logPo.setEntityId(entityId);
			    			logPo.setOperatekey(operateKey);
			    			logPo.setOperateLog(logStr);
			    			logPoList.add(logPo);
	            	   }
	            		FaOperateLogUtil.insetFaIllegalOperateLog(logPoList);
	               }
	    			// Both messages can be shown in one call, and either one cancels the
	    			// operation.
	    			if (alterNumberList.size() > 0) {
	    				this.getView().showMessage(String.format(ResManager.loadKDString("资产编码%s非本期新增，不能做反审核、删除操作", "FaFinCardFilterList_1", "fi-fa-formplugin", new Object[0]), alterNumberList.toString()));
	    				args.setCancel(true);
	    			}
					if (needRefreshNumberList.size() > 0) {
						this.getView().showMessage(String.format(
								ResManager.loadKDString("资产编码%s数据不存在或者被修改，请刷新重试。", "FaFinCardFilterList_2", "fi-fa-formplugin", new Object[0]),
								needRefreshNumberList.toString()));
	    				args.setCancel(true);
					}
				}
			}
		} catch (Exception e) {
			logger.error("illegal:"+ThrowableHelper.toString(e));
		}
	}
	/**
	 * 是否是已开启当前期间切分的组织
	 */
	private boolean filterOrgsIsAllEnableCurSplit() {
		//过滤条件组织
		String orgs = getPageCache().get(CACHE_FILTERORGS);
		// An empty or missing cache entry means no org is known, so the answer is false.
		if (StringUtils.isEmpty(orgs)) return false;
		// The cached text is comma-separated org ids, e.g. "10,20" gives [10, 20]; a non-numeric
		// part throws NumberFormatException.
		List<Long> queryOrgs = Arrays.stream(orgs.split(","))
				.map(Long::parseLong)
				.collect(Collectors.toList());
		//查询各组织是否启用当前期间切分
		Map<Long, Boolean> params = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(queryOrgs);
		// The result is true only when no returned org has split disabled; an empty result map
		// also yields true.
		for (Map.Entry<Long, Boolean> entry : params.entrySet()) {
			if (!entry.getValue()) {
				return false;
			}
		}
		return true;
	}
    
}
