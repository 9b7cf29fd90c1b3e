/*
 * Restricts the organization and asset-unit choices on fixed-asset forms to the ids the current
 * user is allowed to see, using the lists returned by FaPermissionUtils. The F7 handlers add an
 * "id in" QFilter to the selector's filters. The filter-container init methods fill the combo
 * items, the default values and the required flag for the org and asset-unit columns. The page
 * cache is shared state between the methods: init reads the keys "org", "orgs", "assetunit" and
 * "assetunits", and filterContainerSearchClick writes "org" and "assetunit" so the next init
 * restores the user's last search. The V2 methods differ from the others by also passing the page
 * id to the permission helpers.
 */
package kd.fi.fa.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 表单过滤容器及F7选择的组织权限控制工具
 */
public class FaFormPermissionUtil {
	/**
	 * Field keys compared with the event's field name; the name, id and sometimes number form of
	 * one field are grouped so any of these columns gets the same restriction.
	 */
	private static final String CREATEORG_NAME = "createorg.name";
	private static final String ASSETUNITNAME = "assetunit.name";
	private static final String ASSETUNIT_ID = "assetunit.id";
	private static final String ORGNAME = "org.name";
	private static final String ORGNUMBER = "org.number";
	private static final String ID = "id";
	private static final String ORG="org";
	private static final String BOSORG="bos_org";
	/**
	 * Page cache key set to "yes" by filterContainerSearchClick when a custom search contained
	 * org.id.
	 */
	private static final String IS_CLICK_ORG="isClickOrg";
	
	/**组织结构*/
	private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * Used only by beforeUseDeptSelect to pick the org structure row of the default view whose
	 * tree type equals ZEROONE.
	 */
	private static final String VIEW_ISDEFAULT="view.isdefault";
	private static final String VIEW_TREETYPE="view.treetype";
	private static final String ZEROONE = "01";
	private static final String ORG_ID="org.id";
	private static final String INASSETUNIT_NAME="inassetunit.name";
	private static final String INASSETUNIT_ID="inassetunit.id";
	private static final String INORG_ID="inorg.id";
	private static final String INORG_NAME="inorg.name";
	private static final String LONGNUMBER="longnumber";
	private static final String PERCENET_SYMBOL = "%";

	private static final String LEASECONTRACT_ID="leasecontract.id";
	private static final String LEASECONTRACT_NUMBER="leasecontract.number";
	private static final String LEASECONTRACT_NAME="leasecontract.name";
	
	/**
	 * Panels switched off by setPageDisable while the model has no org.
	 */
	private static final String TITLE = "titlepanelflex";
	private static final String CONTENT = "contentpanelflex";
	
	private static final String ASSETORG_ID="assetorg.id";
	private static final String ASSETORG_NAMNE="assetorg.name";
	private static final String ASSETORG_NUMBER="assetorg.number";

	public static void setPageDisable(IDataModel model,IFormView view) {
		// This only disables the panels and never enables them again, so a caller that later fills
		// the org must enable the panels itself.
		if(model.getValue(ORG) == null) {  //组织
			view.setEnable(false, new String[] {TITLE});
			view.setEnable(false, new String[] {CONTENT});
		}
	}
	/**
	 * 不用了
	 * @param e
	 * @param pageEntityId
	 */
	@Deprecated
	public static void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e,String pageEntityId) {
		// There are three field groups: org name/id, asset unit name/id, and asset org
		// name/number/id, and the last two share the asset-unit id list; any other field is left
		// unfiltered. The filter is on ID because the selector lists organization records.
		String field = e.getFieldName();
		if(ORGNAME.equals(field) || ORG_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgs(pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETUNITNAME.equals(field) || ASSETUNIT_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnits(pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETORG_NAMNE.equals(field)||ASSETORG_NUMBER.equals(field)||ASSETORG_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnits(pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	/**
	 * 优化
	 * @param e
	 * @param pageId
	 */
	public static void filterContainerBeforeF7SelectV2(BeforeFilterF7SelectEvent e,String pageId,String pageEntityId) {
		// pageEntityId表示界面实体id
		String field = e.getFieldName();
		// Same routing as the method above, but the permission lookups also receive the page id.
		if(ORGNAME.equals(field) || ORG_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId, pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETUNITNAME.equals(field) || ASSETUNIT_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETORG_NAMNE.equals(field)||ASSETORG_NUMBER.equals(field)||ASSETORG_ID.equals(field)) {
			// Asset org columns are restricted by the same permitted asset-unit list as the asset
			// unit columns.
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	@Deprecated
	/**
	 * 不用
	 * 用于fa_purchasebill的F7过滤
	 * @param e
	 */
	public static void initFilterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		String field = e.getFieldName();
		// The permission lookup always uses the entity fa_purchasebill, whatever page raised the
		// event.
		if(ORGNAME.equals(field) || ORG_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgs("fa_purchasebill");
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETUNITNAME.equals(field) || ASSETUNIT_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnits("fa_purchasebill");
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	@Deprecated
	/**
	 * 优化
	 * @param pageId
	 * @param e
	 */
	public static void initFilterContainerBeforeF7SelectV2(String pageId,BeforeFilterF7SelectEvent e) {
		// Delegates with fa_initcard_real as the entity used for the permission lookup.
		initFilterContainerBeforeF7SelectV2(pageId, e, "fa_initcard_real");
	}
	
	/**
	 * 优化
	 * @param pageId
	 * @param e
	 */
	public static void initFilterContainerBeforeF7SelectV2(String pageId,BeforeFilterF7SelectEvent e,String entityName) {
		String field = e.getFieldName();
		// entityName selects the permission entity and can differ from the page's own entity.
		if(ORGNAME.equals(field) || ORG_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgsV2(pageId, entityName);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}else if(ASSETUNITNAME.equals(field) || ASSETUNIT_ID.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityName);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	/**
	 * 初始化过滤容器：组织字段按启用账簿且有权限的组织设置下拉项和默认值，
	 * 资产单元字段按有权限的资产单元设置下拉项和默认值
	 * 
	 * @param filtercontainerinitargs
	 * @param pageCache
	 */
	@Deprecated
	public static void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs,IPageCache pageCache) {
		// Each common filter column is cast to CommonFilterColumn, so any column of another type
		// would throw ClassCastException.
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			// The source container and its entity id are the same for every column; they are
			// fetched again on each pass of the loop.
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
			String entityId = source.getEntityId(); //取控件属性
			
			if(ORGNAME.equals(fieldName)  || ORG_ID.equals(fieldName) || INORG_ID.equals(fieldName)|| INORG_NAME.equals(fieldName)) {
				//查询启用账簿且有权限的组织
				List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombos(entityId);
				// With no permitted orgs the column is left unchanged: it gets no combo items, no
				// default and no required flag.
				if(null == comboItems || comboItems.size() <=0 ) {
					continue;
				}
				String pageOrgid = pageCache.get(ORG);
				// An org cached by an earlier search takes priority over getDefaultId, so the
				// user's last choice survives a reload of the container.
				String defaultOrgid = StringUtils.isNotBlank(pageOrgid)? pageOrgid:getDefaultId(comboItems);

				// On the card entities, an asset unit already in the container's cached filter
				// values overrides the default org. Example: cached assetunit.id "100" gives
				// toOrgId 100 and defaultOrgid "100". With no cached value, getFilterValue returns
				// 0 and the default org is parsed instead.
				if("fa_card_real".equals(entityId) || "fa_initcard_real".equals(entityId)) {
					long toOrgId = getFilterValue(source,ASSETUNIT_ID);
					if(toOrgId == 0) {
						toOrgId = Long.parseLong(defaultOrgid);
					}else {
						defaultOrgid = String.valueOf(toOrgId);
					}
					//取与该资产单元关联的组织，并限定在有查看权限的叶子资产单元内
					List<Long> fromOrgIds=OrgServiceHelper.getFromOrgs("09", toOrgId, "10", 0L);
					// toOrgId is added so the asset unit itself stays selectable. retainAll then
					// keeps only the leaf asset units the user may view, and the combo list is
					// rebuilt from those ids.
					fromOrgIds.add(toOrgId);
					List<Long> permissionOrgIds=FaPermissionUtils.getViewPermissionLeafAssetUnit(entityId);
					fromOrgIds.retainAll(permissionOrgIds);
					comboItems=FaPermissionUtils.getLeafAssetUnitCombos(fromOrgIds);
				}
				commFilter.setComboItems(comboItems);
				// Writes the chosen default back to the cache, so later reads of "org" see the
				// same value that the column shows.
				pageCache.put(ORG, defaultOrgid);
				commFilter.setDefaultValue(defaultOrgid);
				commFilter.setMustInput(true);
			
			}else if(ASSETUNITNAME.equals(fieldName)  || ASSETUNIT_ID.equals(fieldName) || INASSETUNIT_NAME.equals(fieldName) || INASSETUNIT_ID.equals(fieldName)) {
				// There is no empty check here. For an empty list getDefaultId returns "", and ""
				// is then cached and set as the default.
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombos(entityId);
				commFilter.setComboItems(comboItems);
				
				String pageAssetUnitId = pageCache.get("assetunit");
		        String defaultAssetUnitId = StringUtils.isNotBlank(pageAssetUnitId)? pageAssetUnitId:getDefaultId(comboItems);
					
					pageCache.put("assetunit", defaultAssetUnitId);
					commFilter.setDefaultValue(defaultAssetUnitId);
					// The value is set through both setDefaultValue and setDefValue.
					commFilter.setDefValue(defaultAssetUnitId);
					commFilter.setMustInput(true);
			}
		}
	}
	/**
	 * 优化
	 * @param filtercontainerinitargs
	 * @param pageCache
	 * @param pageId
	 */
	public static void filterContainerInitV2(FilterContainerInitArgs filtercontainerinitargs,IPageCache pageCache,String pageId) {
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
			String entityId = source.getEntityId(); //取控件属性
			
			if(ORGNAME.equals(fieldName)  || ORG_ID.equals(fieldName) || INORG_ID.equals(fieldName)|| INORG_NAME.equals(fieldName))
			{
				//查询启用账簿且有权限的组织
				List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(pageId,entityId);
				// Unlike the older method, an empty permission list still marks the column as
				// required and clears its default, so it cannot keep a stale value.
				if(null == comboItems || comboItems.size() <=0 ) {
					commFilter.setComboItems(comboItems);
					commFilter.setDefaultValue("");
					commFilter.setDefValue("");
					commFilter.setMustInput(true);
					continue;
				}
				
				String pageOrgid = pageCache.get(ORG);
				// For fa_lease_change_bill the cached "org" holds a JSON list of ids, which become
				// multi-select defaults. Example: "[1,2]" preselects 1 and 2. This branch skips
				// the card logic and leaves the cache unchanged.
				if("fa_lease_change_bill".equals(entityId) && StringUtils.isNotBlank(pageOrgid))
				{
					List<Object> assetUnits = SerializationUtils.fromJsonString(pageOrgid, List.class);
					commFilter.setComboItems(comboItems);
					commFilter.setDefaultValues(assetUnits);
					commFilter.setMustInput(true);
					continue;
				}
				
				// Any non-blank cached "org" wins; otherwise getDefaultId picks the current org or
				// the first item.
				String defaultOrgid = StringUtils.isNotBlank(pageOrgid)? pageOrgid:getDefaultId(comboItems);

				// Same card-entity narrowing as in filterContainerInit, but the permission lookup
				// also takes the page id.
				if("fa_card_real".equals(entityId) || "fa_initcard_real".equals(entityId))
				{
					long toOrgId = getFilterValue(source,ASSETUNIT_ID);
					if(toOrgId == 0)
					{
						toOrgId = Long.parseLong(defaultOrgid);
					}else {
						defaultOrgid = String.valueOf(toOrgId);
					}
					//取与该资产单元关联的组织，并限定在有查看权限的叶子资产单元内
					List<Long> fromOrgIds=OrgServiceHelper.getFromOrgs("09", toOrgId, "10", 0L);
					fromOrgIds.add(toOrgId);
					List<Long> permissionOrgIds = FaPermissionUtils.getViewPermissionLeafAssetUnitV2(pageId,entityId);
					fromOrgIds.retainAll(permissionOrgIds);
					comboItems = FaPermissionUtils.getLeafAssetUnitCombos(fromOrgIds);
				}
				// A cached "orgs" JSON list switches the column to multi-select defaults. The
				// computed single default is then not written to "org", but the card-narrowed
				// combo items still apply.
				String orgCache=pageCache.get("orgs");
				if(StringUtils.isNotBlank(orgCache))
				{
					List<Object> orgIds=SerializationUtils.fromJsonString(orgCache, List.class);
					commFilter.setComboItems(comboItems);
					commFilter.setDefaultValues(orgIds);//设置多选
					commFilter.setMustInput(true);
					continue;
				}
				commFilter.setComboItems(comboItems);
				pageCache.put(ORG, defaultOrgid);
				commFilter.setDefaultValue(defaultOrgid);
				commFilter.setMustInput(true);
			
			}
			else if(ASSETUNITNAME.equals(fieldName)  || ASSETUNIT_ID.equals(fieldName) || INASSETUNIT_NAME.equals(fieldName) || INASSETUNIT_ID.equals(fieldName))
			{
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombosV2(pageId,entityId);
				commFilter.setComboItems(comboItems);
				
				// A cached "assetunits" JSON list is used for multi-select defaults, ahead of the
				// single "assetunit" value.
				String assetUnitSCache = pageCache.get("assetunits");
				if(StringUtils.isNotBlank(assetUnitSCache))
				{ 
					List<Object> assetUnits=SerializationUtils.fromJsonString(assetUnitSCache, List.class);
					commFilter.setDefaultValues(assetUnits);//设置多选
					commFilter.setMustInput(true);
					continue;
				}
				String pageAssetUnitId = pageCache.get("assetunit");
		        // Falls back to the cached single asset unit, otherwise to getDefaultId, and
		        // stores the result back under "assetunit".
		        String defaultAssetUnitId = StringUtils.isNotBlank(pageAssetUnitId)? pageAssetUnitId:getDefaultId(comboItems);
					
					pageCache.put("assetunit", defaultAssetUnitId);
					commFilter.setDefaultValue(defaultAssetUnitId);
					commFilter.setDefValue(defaultAssetUnitId);
					commFilter.setMustInput(true);
			}
		}
	}
	
    private static long getFilterValue(FilterContainer filterContainer,String fieldName) {  
        // Reads the container's cached filter values from the view's page cache. The result is 0
        // when there is no cache, when deserialization yields null, when the key is not
        // customfilter, when no entry matches, or when the value is blank.
        IPageCache pageCache = filterContainer.getView().getService(IPageCache.class);  
        String filterValueStr = pageCache.get("filtercontainerap_cachedFilterValues");  
          
        if (filterValueStr == null) {  
            return 0L;
        }  
          
        FilterContainerFilterValues filterValues = FilterContainerFilterValues.deSerialize(filterValueStr);  
          
        if (filterValues == null) {  
            return 0L;
        }  
          
        FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();  
        //获取filterContainer的FilterValuesList
        if(otherFilterValues !=null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")){
            List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
            for (Map<String,List<Object>> map:filterValuesList) {
            	List<Object> name = map.get("FieldName");
            	// Only the first field name and the first value of the first matching entry are
            	// used. Example: FieldName ["assetunit.id"] with Value ["100"] returns 100. A
            	// non-numeric value makes Long.parseLong throw NumberFormatException.
            	if(!name.isEmpty() && name.get(0).equals(fieldName)) {
            		List<Object> valueLst = map.get("Value");
            		if(!valueLst.isEmpty() ) {
            			String value = (String) valueLst.get(0);
            			if(StringUtils.isBlank(value)) {
            				return  0L;
            			}else {
            				return Long.parseLong(value);
            			}
            		}
            	}
            }
        }
         
        return 0L; 

    }
	
	//当填写组织字段，只能选择当前财务账簿对应的核算和财务组织
	/**
	 * 处理财务组织下拉过滤
	 * @param evt
	 * @param entityId 当前form的实体名称
	 */
	public static void beforeOrgSelect(BeforeF7SelectEvent  evt,String entityId) {
		// The second argument is a fixed permission key passed through unchanged. The cast assumes
		// the F7 opens a list form, whose QFilter list receives the id restriction.
		List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgs(entityId,"47156aff000000ac");
		QFilter qFilter = new QFilter(ID, "in", orgIds);
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	/**
	 * 处理财务组织下拉过滤-优化
	 * @param evt
	 * @param entityId 当前form的实体名称
	 */
	public static void beforeOrgSelectV2(String pageId,BeforeF7SelectEvent  evt,String entityId) {
		// Same as beforeOrgSelect, with the page id passed to the permission lookup.
		List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId,entityId,"47156aff000000ac");
		QFilter qFilter = new QFilter(ID, "in", orgIds);
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	@Deprecated
	public static void beforeAssetUnitSelect(BeforeF7SelectEvent evt, String pageId) {
		// The id list comes from getAllPermissionAssetunits with the given pageId and the same
		// fixed permission key.
		QFilter qFilter = new QFilter(ID, "in", FaPermissionUtils.getAllPermissionAssetunits(pageId,"47156aff000000ac"));
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	/**
	 * 优化
	 * 处理资产单元下拉过滤
	 * @param pageId
	 * @param evt
	 * @param entityId
	 */
	public static void beforeAssetUnitSelectV2(String pageId,BeforeF7SelectEvent evt,String entityId) {
		// Restricts the asset-unit F7 to permitted units for the given page and entity.
		QFilter qFilter = new QFilter(ID, "in", FaPermissionUtils.getAllPermissionAssetUnitsV2(pageId,entityId,"47156aff000000ac"));
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	
	/**
	 * 不用了-参考beforeOrgSelect()
	 * 按有权限的叶子组织过滤组织下拉
	 */
	@Deprecated
	public static void beforeOrgSelect_newPermissionLeafOrg(BeforeF7SelectEvent evt,String entityName,String orgViewType)
	{
		// Leaf org ids are resolved for the given org view type and the same fixed permission key.
		QFilter qFilter = new QFilter(ID, "in", FaPermissionUtils.getPermissionLeafOrgIds(entityName,"47156aff000000ac",orgViewType));
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	
	/**
	 * 优化
	 * beforeOrgSelect_newPermissionLeafOrg
	 * @param view
	 * @param evt
	 * @param entityName
	 * @param orgViewType
	 */
	public static void beforeOrgSelect_newPermissionLeafOrgV2(IFormView view,BeforeF7SelectEvent evt,String entityName,String orgViewType)
	{
		// The page id is taken from the view rather than passed in.
		QFilter qFilter = new QFilter(ID, "in", FaPermissionUtils.getPermissionLeafOrgIdsV2(view.getPageId(),entityName,"47156aff000000ac",orgViewType));
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	
	public static void selectDefaultOrg(IDataModel model,IPageCache pageCache,String entityName)
	{
		//列表记住的组织为有权限且已启用账簿的组织时，作为新单的组织（及资产组织）
		List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgs(entityName, "47156aff000000ac");
		// A null page cache is tolerated and simply leaves the model unchanged.
		String defaultOrg = pageCache == null ? null : pageCache.get(ORG);
		// The cached org is applied only when it is among the permitted orgs with an enabled book.
		// Example: cache "100" and list [100, 200] set both fields to 100; cache "300" changes
		// nothing.
		if (StringUtils.isBlank(defaultOrg) || orgIds == null || !orgIds.contains(Long.parseLong(defaultOrg))) {
			return;
		}
		// Asset unit is set only when the entity has that property, so forms without it are not
		// touched there. It is set before org.
		if (model.getDataEntity().containsProperty("assetunit")) {
			model.setValue("assetunit", Long.parseLong(defaultOrg));
		}
		model.setValue(ORG, Long.parseLong(defaultOrg));
	}
	
		public static void filterContainerSearchClick(FilterContainerSearchClickArgs args,IPageCache pageCache) {
		SearchClickEvent searchClickEvent = args.getSearchClickEvent();
		// Filter values are keyed by filter type. Only custom filters are inspected, and when they
		// are present the scheme and fast lists are not looked at.
		Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();  
		//判断选择的过滤方案类型(简单，高级，组合)
		List<Map<String, List<Object>>> customlist=map.get("customfilter");//高级过滤方案
		List<Map<String, List<Object>>> schemelist=map.get("schemefilter");//过滤方案
		List<Map<String, List<Object>>> fastlist=map.get("fastfilter");//简单过滤方案
		if(customlist!=null) {
			if(customlist.size() ==0) {
				return ;
			}
			for(int i=0;i<customlist.size();i++) {
				Map<String, List<Object>> customFilter = customlist.get(i);
				List<Object>listValue = customFilter.get("Value");
				
				List<Object> listFieldName = customFilter.get("FieldName");
					// FieldName and Value are read as parallel lists indexed by j. Each value is
					// cast to String and cached for the next filterContainerInit.
					for(int j=0;j<listFieldName.size();j++) {
						if(listFieldName.get(j).equals(ORG_ID)){
							String key = (String)listValue.get(j);
							pageCache.put(ORG, key);
							pageCache.put(IS_CLICK_ORG, "yes");
						}
		                if (listFieldName.get(j).equals(ASSETUNIT_ID)){
		                	 String key = (String)listValue.get(j);
		                	 pageCache.put("assetunit", key);
		                }

					}
			}	
		}else if(schemelist!=null) {
			if(schemelist.size() ==0) {
				return;
			}
		}else if(fastlist!=null) {
			if(fastlist.size() ==0) {
				return;
			}
		}
	}
	
	
	/**
	 *  使用部门F7只显示当前组织及其下级组织
	 * @param beforeF7SelectEvent
	 * @param model
	 */
	public static void beforeUseDeptSelect(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model){
		//查询结构
		IFaBaseDao orgStructureDao = FaBaseDaoFactory.getInstance(BOS_ORG_STRUCTURE);
		// Without an org on the model the department F7 is left unfiltered.
		Object orgObj = model.getValue(ORG);
		if(orgObj == null){
			return;
		}
		long parentId = ((DynamicObject) orgObj).getLong(ID);
		// Looks up the org's row in the default org structure view with tree type ZEROONE to get
		// its longnumber.
		QFilter filter = new QFilter(VIEW_ISDEFAULT,"=",true);
		filter = filter.and(new QFilter(VIEW_TREETYPE,"=",ZEROONE));
		filter.and(new QFilter(ORG_ID,"=",parentId));
		DynamicObject longnumber = null;
		if((longnumber = orgStructureDao.queryOne(LONGNUMBER,filter)) != null){
			String parentLongNumber = longnumber.getString(LONGNUMBER);
			//查询子组织
			filter = new QFilter(LONGNUMBER,"like",parentLongNumber+"%");
			// Collecting into a Set removes org ids that appear in more than one structure row.
			Set<Long> childOrgId = Stream.of(orgStructureDao.query(ORG_ID,filter)).map(v -> v.getLong(ORG_ID)).collect(Collectors.toSet());
			filter = new QFilter(ID,"in",childOrgId);
			ListShowParameter  listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			// setFilter replaces the list's filter instead of adding to its QFilter list as the
			// other F7 handlers do. If no structure row is found, nothing is set.
			listFilterParameter.setFilter(filter);
		}
	}
	
	public static String getDefaultId(List<ComboItem> items) {
		// Prefers the current request org when it appears among the item values. Otherwise it
		// returns the first item's value, and "" when the list is empty. Example: values
		// ["200","100"] with current org 100 give "100"; with current org 300 they give "200".
		Long currOrgId =  RequestContext.get().getOrgId();
		for(int i=0;i<items.size();i++) {
			// Items that are null or have an empty value are skipped during the search. Any other
			// non-numeric value makes Long.parseLong throw.
			if(null != items.get(i) && items.get(i).getValue().length() != 0) {
				Long nextId = Long.parseLong(items.get(i).getValue());
				if(nextId.longValue() == currOrgId.longValue()) {
					//当前组织在下拉项中时优先作为默认值
					return currOrgId.toString();
				}
			}
		}
		String defaultStr="";
		if (items != null && items.size() > 0) {
			defaultStr = items.get(0).getValue();
		}
		return defaultStr;
	}

	@Deprecated
	/**
	 * 资产组织字段按有权限的资产单元设置下拉项和默认值
	 * @param filtercontainerinitargs
	 */
	public static void setDefaultValuesForAssetManage(FilterContainerInitArgs filtercontainerinitargs) {
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
	        String billFormID = source.getEntityId();
			// Only asset org name/number columns get combo items and a default; these are neither
			// cached nor marked required.
			if(ASSETORG_NAMNE.equals(fieldName) || ASSETORG_NUMBER.equals(fieldName)) {
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombos(billFormID);
				commFilter.setComboItems(comboItems);
				String defaultAssetUnitId = getDefaultId(comboItems);
		        commFilter.setDefaultValue(defaultAssetUnitId);
		        commFilter.setDefValue(defaultAssetUnitId);
			}
		}
	}
	
	/**
	 * 资产组织字段按有权限的资产单元设置下拉项和默认值
	 * 优化
	 * @param pageId
	 * @param filtercontainerinitargs
	 */
	public static void setDefaultValuesForAssetManageV2(String pageId,FilterContainerInitArgs filtercontainerinitargs) {
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns)
		{
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
	        String billFormID = source.getEntityId();
			if(ASSETORG_NAMNE.equals(fieldName) || ASSETORG_NUMBER.equals(fieldName))
			{
				// Same as the method above, with the page id passed to the asset-unit lookup.
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombosV2(pageId,billFormID);
				commFilter.setComboItems(comboItems);
				String defaultAssetUnitId = getDefaultId(comboItems);
		        commFilter.setDefaultValue(defaultAssetUnitId);
		        commFilter.setDefValue(defaultAssetUnitId);
			}
		}
	}
	
	public static void createOrgFilterContainerInitArgs(SetFilterEvent args) {
		// Users with permission on all orgs get no extra filter; everyone else is limited to their
		// permitted org ids.
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        if (!userHasPermOrgs.hasAllOrgPerm()) {
        	List<Long> orgIds = userHasPermOrgs.getHasPermOrgs();
        	args.getQFilters().add(new QFilter(ID, "in", orgIds));
        }
	}
	
	@Deprecated
	/**
	 * 组织字段按有权限的组织设置下拉项和默认值
	 * @param filtercontainerinitargs
	 */
	public static void setOrgDefaultValuesForSelect(FilterContainerInitArgs filtercontainerinitargs) {
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
	        String billFormID = source.getEntityId();
			// Org name/id/number columns get every permitted org as combo items, with a default
			// from getDefaultId; nothing is cached.
			if(ORGNAME.equals(fieldName) || ORG_ID.equals(fieldName) || ORGNUMBER.equals(fieldName)) {
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionOrgsCombos(billFormID);
				commFilter.setComboItems(comboItems);
				String defaultAssetUnitId = getDefaultId(comboItems);
		        commFilter.setDefaultValue(defaultAssetUnitId);
		        commFilter.setDefValue(defaultAssetUnitId);
			}
		}
	}
	
	/**
	 * 组织字段按有权限的组织设置下拉项和默认值-优化
	 * @param pageId
	 * @param filtercontainerinitargs
	 */
	public static void setOrgDefaultValuesForSelectV2(String pageId,FilterContainerInitArgs filtercontainerinitargs) {
		List<FilterColumn> listFilterColumns= filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();//查询标准范围
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter =(CommonFilterColumn) listFilter;
			String fieldName=commFilter.getFieldName();
			FilterContainer source = (FilterContainer)filtercontainerinitargs.getFilterContainerInitEvent().getSource();
	        String billFormID = source.getEntityId();
			if(ORGNAME.equals(fieldName) || ORG_ID.equals(fieldName) || ORGNUMBER.equals(fieldName)) {
				// Same as the method above, with the page id passed to the permission lookup.
				List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionOrgsCombosV2(pageId,billFormID);
				commFilter.setComboItems(comboItems);
				String defaultAssetUnitId = getDefaultId(comboItems);
		        commFilter.setDefaultValue(defaultAssetUnitId);
		        commFilter.setDefValue(defaultAssetUnitId);
			}
		}
	}
	
	/**
	 * 不用
	 * @param e
	 * @param pageEntityId
	 */
	@Deprecated
	public static void filterContainerBeforeF7SelectOnlyOrg(BeforeFilterF7SelectEvent e,String pageEntityId) {
		String field = e.getFieldName();
		if(ORGNAME.equals(field) || ORG_ID.equals(field) || ORGNUMBER.equals(field)) {
			// Org F7s in the container are limited to leaf orgs the user may view.
			List<Long> orgIds = FaPermissionUtils.getViewPermissionLeafOrg(pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	/**
	 * 优化
	 * @param e
	 * @param pageEntityId
	 * @param pageId
	 */
	public static void filterContainerBeforeF7SelectOnlyOrgV2(BeforeFilterF7SelectEvent e,String pageEntityId,String pageId) {
		String field = e.getFieldName();
		if(ORGNAME.equals(field) || ORG_ID.equals(field) || ORGNUMBER.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getViewPermissionLeafOrgV2(pageId,pageEntityId);
			e.getQfilters().add(new QFilter(ID, "in", orgIds));
		}
	}
	
	@Deprecated
	/**
	 * 租赁合同需按组织控制  不用了
	 */
	public static void filterLeaseContractBeforeF7SelectByOrg(BeforeFilterF7SelectEvent e,String pageEntityId) {
		String field = e.getFieldName();
		if(LEASECONTRACT_ID.equals(field) || LEASECONTRACT_NUMBER.equals(field) || LEASECONTRACT_NAME.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getViewPermissionLeafOrg(pageEntityId);
			// Lease contracts are filtered on their own org field, not on id, so only contracts of
			// permitted leaf orgs appear.
			e.getQfilters().add(new QFilter(ORG, "in", orgIds));
		}
	}
	
	/**
	 * 租赁合同需按组织控制-优化
	 * @param e
	 * @param pageEntityId
	 * @param pageId
	 */
	public static void filterLeaseContractBeforeF7SelectByOrgV2(BeforeFilterF7SelectEvent e,String pageEntityId,String pageId) {
		String field = e.getFieldName();
		if(LEASECONTRACT_ID.equals(field) || LEASECONTRACT_NUMBER.equals(field) || LEASECONTRACT_NAME.equals(field)) {
			List<Long> orgIds = FaPermissionUtils.getViewPermissionLeafOrgV2(pageId,pageEntityId);
			// Same as the method above, with the page id passed to the permission lookup.
			e.getQfilters().add(new QFilter(ORG, "in", orgIds));
		}
	}

	
	/**
	 * 按组织结构视图类型递归获取下级组织id
	 * @param ovType 视图类型
	 * @param parentList 上级组织id
	 * @param includeParentSelf 是否包含上级组织本身
	 */
	public static Set<Long> getChildOrgId(String ovType, Set<Long> parentList,boolean includeParentSelf) {
		// Returns every descendant of the given parents in org structure rows of view type ovType,
		// plus the parents when includeParentSelf is set. Null or empty input gives an empty set.
		// Example: parents {1} with rows (2, parent 1) and (3, parent 2) give {2,3}, or {1,2,3}
		// with includeParentSelf.
		Set<Long> result=new HashSet<>();
		if(parentList == null || parentList.size() == 0) return result;
		if(includeParentSelf) { //需要加入父亲自己
			result.addAll(parentList);
		}
		QFilter treeTypeFilter = new QFilter("view.treetype", "=", ovType);
		// The org and parent columns of all rows of that tree type are loaded once;
		// try-with-resources closes the dataset after the walk.
		try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(FaFormPermissionUtil.class.getSimpleName(), BOS_ORG_STRUCTURE, "org,parent",
			new QFilter[] { treeTypeFilter }, null)) {
			getChildOrgIdHelper(parentList,result,orgDataSet);
		}
		return result;
	}
	
	private static void getChildOrgIdHelper(Set<Long> parentList,Set<Long> result,DataSet orgDataSet) {
		Set<Long> childOrgId=new HashSet<>();
		// Turns the Set's text form, for example "[1, 2]", into "(1, 2)" to build an "in"
		// expression.
		String parentStr = parentList.toString().replace("[", "(").replace("]", ")");
		// Each level filters a copy, so the shared org dataset can be filtered again for the next
		// level.
		try(DataSet childOrgSet=orgDataSet.copy().filter("parent in "+parentStr)){
			for(Row row:childOrgSet) {
				Long org = row.getLong("org");
				// Null and zero org ids are ignored.
				if(org != null && org != 0L) {
					childOrgId.add(org);
				}
			}
			// The recursion goes one level per call, with the children found so far as the new
			// parents, and stops at the first level that yields no children.
			if(childOrgId.size()>0) {
				result.addAll(childOrgId);
				getChildOrgIdHelper(childOrgId,result,orgDataSet);
			}
		}
		
	}
}
