/*
 * Drives the asset book edit form. It filters the org and start-period pickers and keeps derived
 * fields in step with user edits: current period, book name and number, main-book flag, currency,
 * exchange table and period type. It also guards an org's books against concurrent editing of its
 * lease initialisation. When the chosen depreciation use is the default one, requireMutexBatch
 * takes the "leaseInit2AssetBook" lock for the org, caches the org id under the class name, and
 * copies the org's fa_lease_init settings into the book. That cached id is what the next
 * requireMutexBatch call and pageRelease use to release the lock. The three import hooks validate
 * rows, resolve ids, and fill the remaining fields of imported books.
 */
package kd.fi.fa.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaAssetBookEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject evn) {
		super.registerListener(evn);
			IDataModel model = this.getModel();
			this.addItemClickListeners("tbmain");
			// The org picker is narrowed to orgs allowed by the permission utility for
			// fa_assetbook.
			BasedataEdit org = (BasedataEdit) this.getControl("org");
			org.addBeforeF7SelectListener(evt ->
					FaFormPermissionUtil.beforeOrgSelect_newPermissionLeafOrgV2(getView(), evt, "fa_assetbook", "10"));
			BasedataEdit period = (BasedataEdit) this.getControl("startperiod");
			// The start-period picker shows only non-adjustment periods of the book's current
			// period type. For a default depreciation use it is further capped by the org's
			// lease-initialisation start period, compared by id.
			period.addBeforeF7SelectListener((BeforeF7SelectEvent e)->{
				long periodType = (long) model.getValue("periodtype_id");
				QFilter typeF = new QFilter("periodtype", "=",periodType);
				QFilter adjustFilter = new QFilter("isadjustperiod", "=", false);
				ListShowParameter showPar = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilters = showPar.getListFilterParameter().getQFilters();
				qFilters.add(typeF);
				qFilters.add(adjustFilter);
				boolean isDefault = model.getDataEntity().getBoolean(Fa.dot("depreuse", "default"));
				if(isDefault){
					Long orgId = (Long)model.getValue(Fa.id("org"));
					DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "startperiod", new QFilter[]{new QFilter("org","=",orgId)});
					if(leaseInit!=null){
						// Periods whose id exceeds the lease-initialisation start period are
						// filtered out. When the org has no fa_lease_init record, no cap is added.
						qFilters.add(new QFilter("id","<=",leaseInit.getLong("startperiod")));
					}
				}
			});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//数据中心单据状态始终为保存
		IDataModel dataModel = this.getModel();
		// The status is forced only when the entity type's string form equals fa_assetbook, so
		// other entity types built on this form keep their status.
		if ("fa_assetbook".equals(dataModel.getDataEntityType().toString()))
			dataModel.setValue("status", BillStatus.B.toString());
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// This parameter is present only when the form is opened from the initialisation guide. In
		// that case the org comes from the guide and the depreciation use is the one whose number
		// is 01.
		Object initGuideOrgId = formShowParameter.getCustomParam("initGuide.orgId");
		if (initGuideOrgId != null){
			//财务云 初始化向导 调整
			dataModel.setValue("org",initGuideOrgId);
			dataModel.setValue("depreuse",QueryServiceHelper.queryOne("fa_depreuse","id",new QFilter("number","=","01").toArray()).get("id"));
			// Name and number are rebuilt here because setting these values in code is followed
			// straight away by the name derivation.
			this.setBookName(dataModel);
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String property = e.getProperty().getName();
		if ("startperiod".equalsIgnoreCase(property)) {
			// Only the first change row is read, and its new value becomes the current period. A
			// freshly chosen start period therefore always restarts the current period.
			Object enablePeriod = e.getChangeSet()[0].getNewValue();
			model.setValue("curperiod", enablePeriod);
		}else if("depreuse".equals(property)){
			// Fields are unlocked first so that a switch to a non-default depreciation use leaves
			// them editable. requireMutexBatch may lock them again if the default use applies.
			setEnable(true);
			requireMutexBatch();

		}else if("org".equals(property)){
			setEnable(true);
			requireMutexBatch();
		}else if("depresystem".equals(property)){
			// Both periods are cleared because they belong to the previous policy's period type
			// and may not fit the new one.
			model.setValue("startperiod", null);
			model.setValue("curperiod", null);
			Object depreSystem = model.getValue("depresystem");
			if (Objects.nonNull(depreSystem)){
				Long depresystem = ((DynamicObject)depreSystem).getLong("id");
				String fileds = "basecurrency,exchangetable,periodtype";
				QFilter qFilter = new QFilter("id","in",depresystem);
				DynamicObject dyo = QueryServiceHelper.queryOne("fa_depresystem",
						fileds, new QFilter[]{qFilter});
				// A value of 0 means the policy leaves that field empty, so the book keeps its
				// current value for that field.
				if (dyo.getLong("basecurrency")!=0){
					model.setValue("basecurrency",dyo.getLong("basecurrency"));
				}
				if (dyo.getLong("exchangetable")!=0){
					model.setValue("exchangetable",dyo.getLong("exchangetable"));
				}
				if (dyo.getLong("periodtype")!=0){
					model.setValue("periodtype",dyo.getLong("periodtype"));
				}
			}
		}else if("periodtype".equalsIgnoreCase(property)){
			// The start period must match the period type the picker filters on, so a type change
			// invalidates it.
			model.setValue("startperiod", null);
		}
	}

	private void requireMutexBatch() {
		// Any lock this page took earlier is released before a new one is attempted. A switch of
		// org or depreciation use therefore never holds two locks.
		String org = getPageCache().get(this.getClass().getName());
		if(org!=null){
			FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(org)),"leaseInit2AssetBook","add" );
		}

		DynamicObject assetBook = getModel().getDataEntity();
		DynamicObject depreUse = assetBook.getDynamicObject("depreuse");
		if(depreUse==null){
			// Returning here skips setBookName, so name and number stay as they were while no
			// depreciation use is chosen.
			return;
		}
		boolean isDefault = depreUse.getBoolean("default");
		if(isDefault) {
			Long orgId = assetBook.getLong(Fa.id("org"));
			Set<Long> ids = FaMutexRequireUtil.requireMutexBatch("fa_assetbook", Collections.singletonList(orgId),"leaseInit2AssetBook", "add");
			// An empty result means the lock was not granted. The fields are then disabled and the
			// org is not cached, so pageRelease will not release a lock this page never held.
			if(ids.isEmpty()){
				getView().showMessage(ResManager.loadKDString("当前组织正在编辑租赁初始化，暂时不能编辑该组织的主账簿信息。","FaAssetBookEditPlugin_0", "fi-fa-formplugin" ,new Object[]{}));
				setEnable(false);
				return;
			}
			// The cached org id is what both release paths read, so it must be stored only after
			// the lock succeeds.
			getPageCache().put(this.getClass().getName(),orgId.toString());
			String field = Fa.comma("depresystem", "basecurrency", "exchangetable","periodtype","curperiod");
			DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", field, new QFilter[]{new QFilter("org", "=", orgId)});
			if(leaseInit!=null){
				IDataModel model = this.getModel();
				// Start period is set after policy and period type. This matters because the
				// depresystem and periodtype branches of propertyChanged clear it.
				model.setValue("depresystem",leaseInit.getLong("depresystem"));
				model.setValue("basecurrency",leaseInit.getLong("basecurrency"));
				model.setValue("exchangetable",leaseInit.getLong("exchangetable"));
				model.setValue("periodtype",leaseInit.getLong("periodtype"));
				model.setValue("startperiod",leaseInit.getLong("curperiod"));

				// Everything copied from the lease initialisation is locked. Only start period,
				// name and number stay editable.
				setEnable(false);
				IFormView view = getView();
				view.setEnable(true,"startperiod");
				view.setEnable(true,"name");
				view.setEnable(true,"number");
			}
		}
		setBookName(this.getModel());
	}

	/**
	 * Toggles the seven fields that requireMutexBatch copies or derives, all with one flag.
	 */
	private void setEnable(boolean canEditor) {
		IFormView view = this.getView();
		view.setEnable(canEditor,"depresystem");
		view.setEnable(canEditor,"basecurrency");
		view.setEnable(canEditor,"exchangetable");
		view.setEnable(canEditor,"periodtype");
		view.setEnable(canEditor,"startperiod");
		view.setEnable(canEditor,"number");
		view.setEnable(canEditor,"name");
	}

	@Override
	public void pageRelease(EventObject e) {
		// Releases the org lock when the page closes, using the id cached by requireMutexBatch.
		String org = getPageCache().get(this.getClass().getName());
		if(org!=null){
			FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(org)),"leaseInit2AssetBook","add" );
		}
	}

	/**
	 * Name and number are plain concatenations with no separator. For example, org "East" numbered
	 * "001" with depreciation use "Main" numbered "01" gives name "EastMain" and number "00101".
	 * If either org or depreciation use is missing, both are cleared. The main-book flag follows
	 * the depreciation use's default flag and is left unchanged when there is no depreciation use.
	 */
	public void setBookName(IDataModel model) {
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
		if(org != null && depreuse != null) {
			model.setValue("name",org.getString("name") + depreuse.getString("name"));
			model.setValue("number", org.getString("number") + depreuse.getString("number"));
		}else{
			model.setValue("name",null);
			model.setValue("number", null);
		}
		if (depreuse != null) {
			model.setValue("ismainbook",depreuse.getBoolean("default"));
		}
	}

	@Override
	public void afterBindData(EventObject e){
		IDataModel model = this.getModel();
		long org = (long) model.getValue("org_id");
		// In add mode, a default org outside the user's permitted orgs is replaced by the first
		// permitted one. The return skips the edit-mode checks below. When the permitted list is
		// empty, the default org is kept.
		if(OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
			// 获取有新增账簿权限的组织
			List<Long> orgIds = FaPermissionUtils.getPermissionLeafOrgIdsV2(this.getView().getPageId(), "fa_assetbook",
					"47156aff000000ac", "10");

			// 判断权限组织中是否包含默认组织
			if (!orgIds.contains(org) && orgIds.size()>0) {
				model.setValue("org", orgIds.get(0));
				return;
			}
		}

		// 编辑状态，设置字段是否可编辑
		if(OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()){
		// In edit mode, org, number, depreciation use, policy, start period, currency, exchange
		// table and period type are locked. This happens once financial cards exist for this org
		// and depreciation use, or lease cards exist for the org.
		long depreuse = (long) model.getValue("depreuse_id");
		boolean existsFinCard = FaUtils.existsFincardByOrgAndDepreuse(org, depreuse);
		boolean leaseRealCard = FaUtils.existsLeaseRealCard(org);
		if((existsFinCard || leaseRealCard)) {
			if(!this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
				getView().setEnable(Boolean.FALSE, "org");
				getView().setEnable(Boolean.FALSE, "number");
				getView().setEnable(Boolean.FALSE, "depreuse");
				getView().setEnable(Boolean.FALSE, "depresystem");
				getView().setEnable(Boolean.FALSE, "startperiod");
				getView().setEnable(Boolean.FALSE, "basecurrency");
				getView().setEnable(Boolean.FALSE, "exchangetable");
				getView().setEnable(Boolean.FALSE, "periodtype");
			}
		}
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		// Works in two passes. The first collects every number referenced by the rows. Four batch
		// queries then load period types, periods, orgs and depreciation uses. The second pass
		// checks each row against those results.
		List<Map<String, Object>> data = e.getSourceDataList();
		FaBillImportOrgCheckUtil.checkOrgPermission(this.getView().getPageId(), e, "fa_assetbook", "org", "10");
		//1.获取所有的数据
		Set<String> queryPeriodTypeNums = new HashSet<>(10);
		Set<String> queryOrgNums = new HashSet<>(data.size());
		Set<String> queryDepreNums = new HashSet<>(10);
		Set<String> periodNums = new HashSet<>(data.size());
		for(Map<String, Object> map : data) {
			// The periodtype, depreuse and startperiod entries are read without null checks, so
			// every row is expected to carry them. Only org may be absent.
			Map<String,String> pt = (Map<String, String>) map.get("periodtype");
			String number = pt.get("number");
			queryPeriodTypeNums.add(number);

			Map<String,String> org = (Map<String, String>) map.get("org");
			String orgnum = org == null ? null : org.get("number");
			queryOrgNums.add(orgnum);

			Map<String,String> depreUse = (Map<String, String>) map.get("depreuse");
			String depreUseNum = depreUse.get("number");
			queryDepreNums.add(depreUseNum);

			Map<String,String> sp = (Map<String, String>) map.get("startperiod");
			periodNums.add(sp.get("number"));
		}

		// 查询出所有的数据再进行处理
		// 1.查询出所有的会计期间类型
		DynamicObjectCollection periodTypeArray = QueryServiceHelper.query("bd_period_type", "id,number", new QFilter[] {new QFilter("number", "in", queryPeriodTypeNums)});
		Map<String, DynamicObject> periodTypeMap = convertDynamicObjectArray2Map(periodTypeArray);
		// 2. 查询所有的会计期间
		DynamicObjectCollection periodArray = QueryServiceHelper.query("bd_period", "id,number,periodtype,isadjustperiod", new QFilter[]{new QFilter("number", "in", periodNums), new QFilter("periodtype.number", "in", queryPeriodTypeNums)});
		Map<String, DynamicObject> periodMap = new HashMap<>(periodArray.size());
		for(DynamicObject obj : periodArray) {
			String periodNum = obj.getString("number");
			Long periodtype = obj.getLong("periodtype");
			// The key pairs the period number with the period type id because the same period
			// number can exist under several period types. For example, "202401/5" and "202401/7"
			// are distinct entries.
			periodMap.put(periodNum+"/" + periodtype, obj);
		}
		// 3.查询所有的组织
		DynamicObjectCollection bosOrgArray = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] {new QFilter("number", "in", queryOrgNums)});
		Map<String, DynamicObject> bosOrgMap = convertDynamicObjectArray2Map(bosOrgArray);
		// 4.查询所有的 折旧用途
		DynamicObjectCollection depreUseArray = QueryServiceHelper.query("fa_depreuse", "id,number,name", new QFilter[] {new QFilter("number", "in", queryDepreNums)});
		Map<String, DynamicObject> depreUseMap = convertDynamicObjectArray2Map(depreUseArray);
		// The counter starts at -1 so that the first row is reported as index 0 in cancel
		// messages.
		int index = -1;
		for(Map<String, Object> map : data) {
			index += 1;
			Map<String,String> pt = (Map<String, String>) map.get("periodtype");
			Map<String,String> sp = (Map<String, String>) map.get("startperiod");
			DynamicObject ls = periodTypeMap.get(pt.get("number"));
			// Checks run in this order: period type exists, period exists under that type, period
			// is not an adjustment period, org exists, depreciation use exists. The first failure
			// adds a cancel message for that row and moves on to the next row.
			if(ls == null) {
				e.addCancelMessage(index, 0,0,ResManager.loadKDString("不存在该期间类型，请确认录入是否正确。","FaAssetBookEditPlugin_1", "fi-fa-formplugin" ,new Object[]{}));
				continue;
			} else {
				DynamicObject loadSingle = periodMap.get(sp.get("number")+"/"+ls.get("id"));
				if (loadSingle == null) {
					e.addCancelMessage(index, 0,0,ResManager.loadKDString("不存在该会计期间，请确认录入是否正确。","FaAssetBookEditPlugin_2", "fi-fa-formplugin" ,new Object[]{}));
					continue;
				} else {
					boolean adjustPeriod = loadSingle.getBoolean("isadjustperiod");
					if (adjustPeriod) {
						e.addCancelMessage(index, 0,0,ResManager.loadKDString("启用期间“%s”不能为调整期。","FaAssetBookEditPlugin_3","fi-fa-formplugin", new Object[]{sp.get("number")}));
						continue;
					} else {
						// The resolved period id is written back into the row's startperiod map as
						// a string.
						sp.put("id", loadSingle.get("id").toString());
					}
				}
			}
			map.get("ismainbook");
			Map<String,String> org = (Map<String, String>) map.get("org");
			// Rows without an org skip the remaining checks and add no message here.
			if (org == null) {
				continue;
			}
			String orgnum = org.get("number");
			DynamicObject orgs = bosOrgMap.get(orgnum);
			if (orgs == null) {
				e.addCancelMessage(index, 0,0,ResManager.loadKDString("不存在编码为%s的组织。","FaAssetBookEditPlugin_4","fi-fa-formplugin", new Object[] {orgnum}));
				continue;
			}
			Map<String,String> depreUse = (Map<String, String>) map.get("depreuse");
			String depreUseNum = depreUse.get("number");
			DynamicObject depreuseObj = depreUseMap.get(depreUseNum);
			if(depreuseObj == null) {
				e.addCancelMessage(index, 0,0,ResManager.loadKDString("不存在编码为%s的折旧用途。","FaAssetBookEditPlugin_5", "fi-fa-formplugin" ,new Object[] {depreUseNum}));
				continue;
			}

			BusinessDataServiceHelper.loadSingle("fa_assetbook","id,org,status,depreuse",
					new QFilter[]{
							new QFilter("org", "=",orgs.get("id")),
							new QFilter("depreuse", "=", depreuseObj.getLong("id")),
					});
		}

	}

	/**
	 * Keys are record numbers. If two records share a number, the later one replaces the earlier.
	 * Null or empty input yields an empty immutable map.
	 */
	private Map<String, DynamicObject> convertDynamicObjectArray2Map(DynamicObjectCollection array){
		if(array == null || array.size()==0){
			return Collections.emptyMap();
		}
		final Map<String, DynamicObject> dynamicMap = new HashMap<>(array.size(),1);
		for(DynamicObject obj : array) {
			dynamicMap.put(obj.getString("number"), obj);
		}
		return dynamicMap;
	}


	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Resolves the policy id for a single imported row. The lookup is restricted to policies
		// visible to that row's org and matching the given policy number.
		Map<String, Object> sourceData = e.getSourceData();
		Map<String, Object> depresystem = (Map<String, Object>)sourceData.get("depresystem");
		Map<String, Object> org = (Map<String, Object>)sourceData.get("org");
		String orgNumber = (String)org.get("number");
		Object number = depresystem.get("number");

		// The policy reference is marked to be matched by id, and the id is filled in by the
		// branches below.
		depresystem.put("importprop", "id");
		// The org is looked up by number with status C, and its id drives the base-data visibility
		// filter.
		QFilter[] filters = {new QFilter("number", "=", orgNumber), new QFilter("status", "=", BillStatus.C)};
		DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fa_depresystem", orgObject.getLong("id"));
		QFilter numberFilter = new QFilter("number", "=", number);
		DynamicObjectCollection policies = QueryServiceHelper.query("fa_depresystem", "id,number,createorg", new QFilter[]{
				baseDataFilter, numberFilter});
		// Zero matches cancels the row. Several matches are narrowed to the policy created by the
		// org itself. If no match was created by the org, the row is cancelled as ambiguous.
		if (policies.isEmpty()) {
			e.setCancel(true);
			e.addCancelMessage(0, 0, ResManager.loadKDString("该组织不存在编码为%s的可用资产政策。","FaAssetBookEditPlugin_6", "fi-fa-formplugin" ,new Object[]{number}));
			return;
		} else if (policies.size() != 1) {
			Long depreId = null;
			for (DynamicObject p : policies) {
				long createorg = p.getLong("createorg");
				if (createorg == orgObject.getLong("id")) {
					depreId = p.getLong("id");
					break;
				}
			}
			if (depreId == null || depreId.equals(0L)) {
				e.setCancel(true);
				e.addCancelMessage(0, 0, ResManager.loadKDString("该组织下存在多个编码为%s的资产政策。","FaAssetBookEditPlugin_7", "fi-fa-formplugin", new Object[]{number}));
				return;
			} else {
				depresystem.put("id", depreId);
			}
		} else {
			depresystem.put("id", policies.get(0).getLong("id"));
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// New books get the start period as current period, and blank name or number is filled by
		// the same concatenation as setBookName. Books already in the database get blank name or
		// number back from the stored record.
		Object startPeriod = this.getModel().getValue("startperiod");
		DynamicObject assetBook = this.getModel().getDataEntity();
		String number = assetBook.getString("number");
		String name = assetBook.getString("name");
		DynamicObject org = assetBook.getDynamicObject("org");
		DynamicObject depreUse = assetBook.getDynamicObject("depreuse");
		boolean fromDatabase = assetBook.getDataEntityState().getFromDatabase();
		if(!fromDatabase) {
			this.getModel().setValue("curperiod", startPeriod);
			if (StringUtils.isEmpty(name)) {
				assetBook.set("name", org.getString("name") + depreUse.getString("name"));
			}
			if(StringUtils.isEmpty(number)) {
				assetBook.set("number", org.getString("number") + depreUse.getString("number"));
			}
		}else {
			DynamicObject fromDbBook = BusinessDataServiceHelper.loadSingleFromCache(assetBook.getPkValue(), "fa_assetbook");
			if(StringUtils.isEmpty(number)) {
				assetBook.set("number", fromDbBook.getString("number"));
			}
			if(StringUtils.isEmpty(name)) {
				assetBook.set("name", fromDbBook.getString("name"));
			}
		}
		// The main-book flag always follows the depreciation use's default flag, for both new and
		// existing books.
		this.getModel().setValue("ismainbook", depreUse.getBoolean("default"));
	}
}
