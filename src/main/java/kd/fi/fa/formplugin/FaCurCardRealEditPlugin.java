/*
 * Form plugin for the real asset card edit page. It adds list filters to the org, asset unit,
 * department, cost center and asset category selectors, and the choice of filter depends on the
 * mergedcard flag and the entity name. It also fills in a default org and asset unit on new cards,
 * takes the unit from the asset category when rows are imported, and enables or locks fields based
 * on the source flag. The device change flow runs in order: the modifydev operation succeeds, a
 * mutex is taken, a modal fa_additiondevrecord form opens, and closing it with "success" refreshes
 * the card.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.enums.AssetCatApplyTypeEnum;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.importhandler.RealCardImportHandler;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaCurCardRealEditPlugin extends AbstractFormPlugin {
    /**
     * Compared with the string form of numberruleexist and barcoderuleexist; when they match, the
     * related facility field is locked.
     */
    private static final String EXIST_1 = "1";
    private static final String ORIGINMETHOD = "originmethod";



    /**
     * Listeners are added once per page, and the selector filters chosen here depend on the
     * mergedcard value at that time.
     */
    @Override
	@SuppressWarnings("unchecked")
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("device_toolbarap", "barmodify", "barmodifyrecord");
        // The cast unboxes the value, so mergedcard must be non-null when the listeners are
        // registered.
        boolean mergedCard = (boolean)this.getModel().getValue("mergedcard");
        String billName = this.getModel().getDataEntityType().getName();
        OrgEdit orgF7 = this.getControl("org");
        orgF7.setIsOnlyDisplayOrgLeaves(true);
        BasedataEdit inCostCenter = this.getControl("costcentrer");
        // Cards that are not merged pass the org filter to FaF7DeptUtils with the model. Merged
        // cards choose a filter by entity name, and any entity other than fa_asset_initcard or
        // fa_asset_card gets no org listener.
        if(!mergedCard){
            orgF7.addBeforeF7SelectListener((listener)->{
                FaF7DeptUtils.orgDelegateAssetUnit(listener, this.getModel());
            });
        }else{
            // Limits the org list to the ids returned for this page's book and permission orgs
            // under fa_asset_initcard.
            if(billName.equals("fa_asset_initcard")){
                orgF7.addBeforeF7SelectListener((x)->{
                    ((ListShowParameter) x.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_asset_initcard")));
                });
            }
            if(billName.equals("fa_asset_card")) {
                orgF7.addBeforeF7SelectListener((x)->{
                    FaFormPermissionUtil.beforeOrgSelectV2(this.getView().getPageId(), x, "fa_asset_card");
                });
            }
        }

        OrgEdit assetUnitEdit = this.getControl("assetunit");
        assetUnitEdit.setIsOnlyDisplayOrgLeaves(true);
        // The asset unit selector follows the same split: permission filtering under fa_card_real
        // when not merged, and units derived from the current org when merged.
        if (!mergedCard) {
            assetUnitEdit.addBeforeF7SelectListener((evt) -> {
                FaFormPermissionUtil.beforeAssetUnitSelect(evt, "fa_card_real");
            });
        } else {
            assetUnitEdit.addBeforeF7SelectListener(this::assetUnitF7);
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        BasedataEdit deptF7 = this.getControl("headusedept");

        DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetunit");

        // The department and cost center selectors are both filtered using the org, and the
        // department selector also uses the asset unit.
        deptF7.addBeforeF7SelectListener((evt) -> {
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
        });

        inCostCenter.addBeforeF7SelectListener((evt) -> {
            FaF7CostCenterUtils.beforeCostCenterSelect(evt, org);
        });
        BasedataEdit assetCategoryF7 = this.getControl("assetcat");
        assetCategoryF7.addBeforeF7SelectListener(this::assetCatF7);
    }

    /**
     * Narrows the asset category list only for DATAASSET cards. String.valueOf turns a null source
     * flag into "null", which never matches, so cards from other sources see every category.
     */
    private void assetCatF7(BeforeF7SelectEvent event){
        String sourceFlag = String.valueOf(this.getModel().getValue("sourceflag"));
        if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
            QFilter qFilter = new QFilter("applytype", "=", AssetCatApplyTypeEnum.DATA.getValue());
            List<QFilter> filters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
    }

    /**
     * Sets a default org and asset unit for a new card in three steps: a permission-based default
     * for the main page grid, then a fallback for an empty asset unit, then the justrealcard lock.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (this.getView() == null || parentView == null) {
            return;
        }
        Object isChangingMainOrg = getModel().getContextVariable("isChangingMainOrg");
        // indexOf == 0 means the parent view's string starts with that text. The isChangingMainOrg
        // check skips this default while the main org is being switched. The same id goes into
        // both assetunit and org.
        if (isChangingMainOrg == null && parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            List<Long> assetUnits = FaPermissionUtils.getAllPermissionAsseUnitsV2(this.getView().getPageId(), "fa_card_real");
            Long org = FaPermissionUtils.getDefaultAcctOrg(assetUnits);
            this.getModel().setValue("assetunit", org);
            this.getModel().setValue("org", org);

        }

        // 资产组织为空时，优先取核算组织本身，否则取第一个可用的资产组织
        DynamicObject assetUnit = (DynamicObject)model.getValue("assetunit");
        // Example: if getAssetUnitByOrg returns [200, 100] and the org id is 100, assetunit
        // becomes 100. If the org id is 300, it becomes 200, the first entry.
        if (assetUnit == null) {
            List<Long> assetUnitIdList = getAssetUnitByOrg();
            if (assetUnitIdList != null && !assetUnitIdList.isEmpty()) {
                // Reached only when the list is non-empty; the cast unboxes, so the org value must
                // be set.
                long orgId = (long) getModel().getValue(Fa.id("org"));
                if (assetUnitIdList.contains(orgId)) {
                    model.setValue("assetunit", orgId);
                } else {
                    model.setValue("assetunit", assetUnitIdList.get(0));
                }

            }
        }

        // A marker in the parent page cache makes this a just-real card and stops the user from
        // clearing the flag.
        if ("newjustrealcard".equals(parentView.getPageCache().get("newjustrealcard"))) {
            getModel().setValue("justrealcard", true);
            this.getView().setEnable(false, "justrealcard");

        }
    }


    /**
     * The cast requires the model to be a BillModel, and a ClassCastException is thrown otherwise.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
         new RealCardImportHandler().handleImport((BillModel) this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Any non-null showsuccess parameter shows the notification; its value is not checked.
        String showsuccess = (String)this.getView().getFormShowParameter().getCustomParam("showsuccess");
        if (null != showsuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","FaCurCardRealEditPlugin_0","fi-fa-formplugin",new Object[0]));
        }
        
        // A sourceFlag custom parameter overwrites the card's sourceflag. A SCAN source also
        // clears the user person.
        String copySourceFlag = (String)this.getView().getFormShowParameter().getCustomParam("sourceFlag");
        if(StringUtils.isNotEmpty(copySourceFlag)) {
        	this.getModel().setValue("sourceflag", copySourceFlag);
        	
        	if (SourceFlagEnum.SCAN.name().equals(copySourceFlag)) {
        		//扫描开单，删除使用人
                this.getModel().setValue("headuseperson", null);
            }
        	
        }
        
        // When org is missing, a tip is shown and the method returns early, so the field enabling
        // below does not run.
        if (this.getModel().getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","FaCurCardRealEditPlugin_1","fi-fa-formplugin",new Object[0]));
            return;
        }
        Object sourceFlag = model.getValue("sourceflag");
        // Initial and ongoing lease contract cards lock these six descriptive fields. Every other
        // source flag, including null, unlocks them.
        if(!(SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag))) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"assetcat", "assetname", "assetamount", "unit","supplier","storeplace"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"assetcat", "assetname", "assetamount", "unit","supplier","storeplace"});
        }
    }

    /**
     * For each imported row whose unit is empty and whose asset category is given, the category's
     * unit is looked up and written into the row. Then justrealcard is locked and the org columns
     * are permission-checked.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String,Object>> dataList = e.getSourceDataList();
        if (dataList != null && dataList.size() > 0) {
            dataList.forEach(dataObject -> {
                JSONObject data = new JSONObject(dataObject);
                Map<String,Object> assetCategoryJsonObject = (Map<String,Object>)dataObject.get("assetcat");
                // The category map's importprop entry names the key that holds the identifier. For
                // example, {"importprop":"number","number":"X01"} gives "X01", and a missing
                // category gives null.
                String assetCategoryId = assetCategoryJsonObject == null ? null : (String)assetCategoryJsonObject.get(assetCategoryJsonObject.get("importprop"));
                if ((data.getString("unit") == null || StringUtils.isEmpty(data.getString("unit"))) && assetCategoryId != null) {
                    // The extracted value is matched against the category number, so a row that
                    // identifies its category by another property finds no match and keeps its
                    // empty unit.
                    QFilter filter = new QFilter("number", "=", assetCategoryId);
                    DynamicObject assetCategory = QueryServiceHelper.queryOne("fa_assetcategory", "unit", new QFilter[]{filter});
                    if (assetCategory != null){
                        // Each row that needs a unit runs two queries: the category's unit id,
                        // then that unit's number and name.
                        QFilter idFilter = new QFilter("id", "=", assetCategory.getLong("unit"));
                        DynamicObject unitDynamicObject = QueryServiceHelper.queryOne("bd_measureunits", "number,id,name", new QFilter[]{idFilter});

                        Map unitMap = (HashMap)data.get("unit");
                        String unitValue = unitDynamicObject == null ? null : unitDynamicObject.getString("number");
                        String unitName = unitDynamicObject == null ? null : unitDynamicObject.getString("name");
                        // With no unit map, a new one is built with importprop set to number. An
                        // existing map keeps its own importprop and has only its number and name
                        // replaced.
                        if (unitMap == null) {
                            unitMap = new JSONObject();
                            unitMap.put("importprop","number");
                            unitMap.put("number",unitValue);
                            unitMap.put("name",unitName);
                            data.put("unit",unitMap);
                        } else {
                            unitMap.put("number",unitValue);
                            unitMap.put("name",unitName);
                        }
                    }
                }
            });
        }

        // justrealcard is locked before the permission checks run.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"justrealcard"});
        // Asset unit and org columns are checked with the codes "09" and "10", the same pair that
        // getAssetUnitByOrg passes.
        FaBillImportOrgCheckUtil.checkOrgPermission(this.getView().getPageId(), e, "fa_card_real", "assetunit", "09");
        FaBillImportOrgCheckUtil.checkOrgPermission(this.getView().getPageId(), e, "fa_card_real", "org", "10");
    }

    /**
     * Handles three changed fields: asset category, facility flag and user person.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel thisModel = this.getModel();
        DynamicObject dynamicObject = thisModel.getDataEntity();

        String propName = e.getProperty().getName();
        if ("assetcat".equalsIgnoreCase(propName)) {
            DynamicObject assetCategory = dynamicObject.getDynamicObject("assetcat");
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // The unit comes from the category only on cards opened from fa_mainpage_grid. A
            // category with no unit clears the unit field.
            if (assetCategory != null&&"fa_mainpage_grid".equals(parentFormId)) {
                thisModel.setValue("unit",assetCategory.getDynamicObject("unit")==null?null:assetCategory.getDynamicObject("unit").getPkValue());

            }
        }else if ("isfacility".equalsIgnoreCase(propName)) {
            // toString is called on both flags, so numberruleexist and barcoderuleexist must be
            // non-null when isfacility changes.
            if (thisModel.getValue("numberruleexist").toString().equals(EXIST_1)) {
                getView().setEnable(Boolean.FALSE, "facilitynumber");
            }
            if (thisModel.getValue("barcoderuleexist").toString().equals(EXIST_1)) {
                getView().setEnable(Boolean.FALSE, "facilitybarcode");
            }
        }

        // 根据使用人带出使用部门
        if ("headuseperson".equals(propName)
                && !ObjectUtils.isEmpty(this.getModel().getValue("headuseperson"))
                && ObjectUtils.isEmpty(this.getModel().getValue("headusedept"))){
            // Runs only when a person is set and the department is empty, so a department chosen
            // by hand is never overwritten. A null asset unit id is passed when no asset unit is
            // set.
            DynamicObject usePerson = (DynamicObject) this.getModel().getValue("headuseperson");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetunit");
            Long assetUnitId = assetUnit == null ? null : assetUnit.getLong("id");
            FaF7DeptUtils.getUseDeptByUsePerson(getModel(), usePerson, org, "headusedept", assetUnitId);
            
        }
    }

    /**
     * Only barmodifyrecord is handled here. It opens a single-select lookup list of device change
     * records for this card, filtered by masterid.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("barmodifyrecord".equals(itemKey)) {
            boolean havePerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),
                "3N2S/ET0A=/T");
            // If the permission check fails, nothing is shown and the user gets no message.
            if (havePerm) {
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId("fa_additiondevrecord");
                param.setShowFilter(false);
                param.setLookUp(true);
                param.setShowTitle(false);
                param.setShowQuickFilter(false);
                param.setMultiSelect(false);
                param.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("1024px");
                css.setHeight("580px");
                param.getOpenStyle().setInlineStyleCss(css);
                Object masterid = this.getModel().getValue("masterid");
                param.getListFilterParameter().getQFilters().add(new QFilter("realcard", "=", masterid));
                this.getView().showForm(param);
            }

        } 
    }

    /**
     * Only modifydev is handled. On failure, every error and validation message is joined with ";"
     * and thrown. On success, a mutex is taken before the device change form opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("modifydev".equals(operateKey)) {
            OperationResult opResult = args.getOperationResult();
            if (!opResult.isSuccess()) {
                List<String> errorMsgs = opResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                throw new KDBizException(String.join(";", errorMsgs));
            } else {
                StringBuilder msg = new StringBuilder(16);
                Object masterid = this.getModel().getValue("masterid");
                String number = (String)this.getModel().getValue("number");
                // The lock id joins "mdf" with the master id; for example, master id 123 gives
                // "mdf123". This id lets the lock serialize device changes on the same card.
                MutexLockInfo lock = new MutexLockInfo("mdf" + masterid.toString(), number, "default_netctrl", "fa_additiondevrecord", "modifydev", true, "modifydev");
                boolean require = MutexHelper.require(lock, msg);
                // If the lock cannot be taken, its message is thrown and the form is not opened.
                if (!require) {
                    throw new KDBizException(msg.toString());
                }else {
                    // The facility entry rows, the card's master id and the main org id are passed
                    // as custom parameters to the new fa_additiondevrecord form.
                    DynamicObjectCollection advs = this.getModel().getDataEntity(true).getDynamicObjectCollection("facility_entry");
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId("fa_additiondevrecord");
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.setStatus(OperationStatus.ADDNEW);
                    param.setCloseCallBack(new CloseCallBack(this, "modifydev"));
                    param.setCustomParam("entry", advs);
                    param.setCustomParam("realcard", this.getModel().getValue("masterid"));
                    // The main org key comes from the entity type, and "_id" is appended to read
                    // its id. For example, "org" becomes "org_id".
                    String mainOrgKey = getModel().getDataEntityType().getMainOrg();
                    param.setCustomParam("org", getModel().getValue(mainOrgKey + "_id"));
                    this.getView().showForm(param);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the modifydev callback with return data exactly "success" refreshes the card so
        // that saved device changes show up. Any other return value leaves the page as it is.
        if ("modifydev".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if ("success".equals(returnData)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Used only for merged cards. It limits the asset unit list to the ids returned by
     * getAssetUnitByOrg for the current org.
     */
    private void assetUnitF7(BeforeF7SelectEvent event) {
        List<Long> toOrgIdList = getAssetUnitByOrg();
        ListShowParameter params = (ListShowParameter)event.getFormShowParameter();
        params.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrgIdList));
    }

    /**
     * 获取当前核算组织对应的资产组织
     * @return 资产组织id列表
     */
    private List<Long> getAssetUnitByOrg(){
        // The cast unboxes, so org must be set before this is called.
        long orgId = (long) getModel().getValue(Fa.id("org"));
        // Passes the codes "10" and "09", the org id and true, and returns the resulting id list.
        // afterCreateNewData treats a null or empty result as no candidate asset unit.
        return OrgUnitServiceHelper.getAllToOrg("10", "09", orgId, true);
    }
}
