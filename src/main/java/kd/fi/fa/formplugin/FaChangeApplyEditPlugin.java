/*
 * Drives the edit form of a fixed-asset change application. The user picks a change type, and its
 * allowed change items become the bill's item list, which decides which bef_/aft_ column pairs of
 * the main_changebillentry grid are shown. Real cards picked in a modal list then fill new entry
 * rows with their current values. afterBindData stores two page-cache values: the change items
 * tied to a lease mapping, and the org's change-empty setting as changeNo. The card picker,
 * property-change and operation handlers read these back, so they rely on binding having run
 * first.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;

public class FaChangeApplyEditPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(FaChangeApplyEditPlugin.class);
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
    }
    /**
     * Wires the F7 pickers before the form shows. Org is limited to leaf orgs and filtered in
     * beforeOrgSelect. The after-change department is filtered by the header org and the asset
     * unit of the edited row's card. The after-change person is single select. The cost center is
     * filtered by org. The apply department is limited to orgs the current user belongs to. The
     * change type list is narrowed by getChangeTypeFilters.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        OrgEdit orgEdit = getControl("org");
        orgEdit.setIsOnlyDisplayOrgLeaves(true);
        orgEdit.addBeforeF7SelectListener(this::beforeOrgSelect);
        
        BasedataEdit afterUserDept = getControl("aft_headusedept");
        afterUserDept.addBeforeF7SelectListener(evt->{
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_changebillentry");
            // The event row index picks the entry row being edited, so each row's department
            // choices follow the asset unit of that row's own card.
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            DynamicObject assetUnit = selectRow.getDynamicObject("realcard").getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Multi-select is switched off after the shared department filter is applied, so only
            // one department can be chosen per row.
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
        
        BasedataEdit inUser = getControl("aft_headuseperson");
        FaF7DeptUtils.setBaseDataSingleSelect(inUser);
        
        BasedataEdit inCostCenter = getControl("aft_costcentrer");
        inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt,(DynamicObject)this.getModel().getValue("org")));
        
        addItemClickListeners("main_change_toolbarap");
        
        OrgEdit applyDept = getControl("applydept");
        applyDept.addBeforeF7SelectListener(evt -> {
            List<Long> deptIds = UserServiceHelper.getOrgsUserJoin(UserServiceHelper.getCurrentUserId());
            List<QFilter> qFilters = new ArrayList<>(1);
            qFilters.add(new QFilter("id","in",deptIds));
            evt.setCustomQFilters(qFilters);
        });
        
        BasedataEdit changeType = getControl("changetype");
        changeType.addBeforeF7SelectListener(evt -> evt.setCustomQFilters(getChangeTypeFilters()));
    }
    
    /**
     * New bills default the applicant to the current user and the apply department to that user's
     * main org.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        getModel().setValue("appliantid", currentUser.getLong("id"));
        getModel().setValue("applydept", UserServiceHelper.getUserMainOrgId(currentUser.getLong("id")));
    }
    
    /**
     * Restores column visibility for the saved change items, then fills the page cache that later
     * handlers read. It also styles changed cells and blanks after-amounts that equal the
     * before-amounts.
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        this.changeFieldInit();
        
        DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem",
                new QFilter[0]);
        // Collects every card change item that has a lease mapping. getSelectFilter later checks
        // the bill's items against this set to decide whether lease-sourced cards must be hidden.
        Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());
        
        Long realAccountDataChangeItemId = this.getRealAccountDataChangeItemId();
        // The real-account-date item is added to the mapped set, so choosing it also triggers the
        // lease-source exclusion.
        cardChangeMapItems.add(realAccountDataChangeItemId);
        
        // The set is serialized to Base64 because the page cache stores only strings;
        // getSelectFilter deserializes it back into a Set.
        String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
        getPageCache().put("change_map_cache", cacheString);
        
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null){
            orgIdList.add(org.getLong("id"));
        }
        final Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // With no org the flag falls back to false. Otherwise the change-empty parameter read for
        // that org decides whether the after-fields get pre-filled from the card when rows are
        // added.
        boolean changeNo = (org != null) ? changeEmptyParam.get(org.getLong("id")) : false;
        getPageCache().put("changeNo", String.valueOf(changeNo));

        EntryGrid entryGrid = this.getControl("main_changebillentry");
        // The true argument with null change lists restyles the whole grid, not just the cells of
        // one edit.
        FaChangeBillUtil.setEntryCellStyleChange(changeNo,true,getModel(),entryGrid,"changeitem","main_changebillentry","",null,null);
        
        DynamicObjectCollection entry = (DynamicObjectCollection)getModel().getValue("main_changebillentry");
        for (int i=0,length = entry.size();i < length ;i++){
            DynamicObject entryRow = entry.get(i);
            BigDecimal befAssetAmount = entryRow.getBigDecimal("bef_assetamount");
            BigDecimal aftAssetAmount = entryRow.getBigDecimal("aft_assetamount");
            // When an after-amount equals its before-amount, it is cleared so only real changes
            // stay filled. For example, 1000 before and 1000 after leaves the after cell empty.
            if(aftAssetAmount!=null && befAssetAmount.compareTo(aftAssetAmount)==0){
                getModel().setValue("aft_assetamount",null,i);
                // Resetting the dirty flag keeps this clean-up from showing the bill as modified
                // right after opening.
                getModel().setDataChanged(false);
            }
        }
    }
    
    /**
     * Looks up the real-account-date change item of the fa_card_real topic by its number and
     * returns its id.
     */
    private Long getRealAccountDataChangeItemId(){
        DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item","id",
                new QFilter[]{new QFilter("number", "=","realaccountdate"),new QFilter("topic","=","fa_card_real")});
        return changeItem.getLong("id");
    }
    
    /**
     * Reacts to header and entry edits. A new change type clears the entry, reloads the items and
     * resets columns. A new after-person may fill the after-department. Clearing the org empties
     * the entry. Any aft_ field edit restyles the changed cells.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("changetype".equals(name)){
            // Existing rows are deleted first because their bef_/aft_ columns belong to the old
            // type's items and would not match the new item list.
            getModel().deleteEntryData("main_changebillentry");
            setChangeItems();
            changeFieldInit();
        }else if ("aft_headuseperson".equals(name)){
            ChangeData[] changeData = e.getChangeSet();
            for (ChangeData data : changeData){
                DynamicObject aftUsePerson = (DynamicObject) data.getNewValue();
                if(aftUsePerson != null) {
                    // The person's main org is used as the new department only when
                    // checkUseDeptByAssetUnit accepts it for the header org and the card's asset
                    // unit. Otherwise the department cell is left unchanged.
                    Long dpt_id = UserServiceHelper.getUserMainOrgId(aftUsePerson.getLong("id"));
                    DynamicObject orgId = (DynamicObject)this.getModel().getValue("org");
                    DynamicObject assetOrgId = ((DynamicObject) this.getModel().getValue("realcard")).getDynamicObject("assetunit");
                    if (FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(orgId, assetOrgId, dpt_id)) {
                        // The department is written to the same row the person was edited in,
                        // taken from the change data's row index.
                        getModel().setValue("aft_headusedept", dpt_id, data.getRowIndex());
                    }
                }
            }
        }
        else if ("org".equals(name)){
            Object org = e.getChangeSet()[0].getNewValue();
            if(org==null){
                this.getModel().deleteEntryData("main_changebillentry");
            }
        }
        // Every edit of a field starting with aft_ restyles only the rows in the change set. The
        // field name is passed so the helper can compare that column against its bef_ pair.
        if (StringUtils.isNotEmpty(name) && name.startsWith("aft_")){
            String changeNo = getPageCache().get("changeNo");
            List<DynamicObject> changeDataEntities = Arrays.stream(e.getChangeSet()).map(RowDataEntity::getDataEntity).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("main_changebillentry");
            FaChangeBillUtil.setEntryCellStyleChange(Boolean.parseBoolean(changeNo),false,getModel(),entryGrid,"changeitem","main_changebillentry","",changeDataEntities,name);
        }
    }
    
    /**
     * First hides every bef_/aft_ column of the entry, then shows one pair for each selected
     * change item. The pair is named by the item's changeapplykey when it is not null, empty or a
     * single space, and otherwise by the item's number. For example, an item numbered x with key y
     * shows bef_y and aft_y.
     */
    private void changeFieldInit(){
        List<String> fields = this.getChangedFields();
        for (String field : fields){
            this.getView().setVisible(false,field);
        }
        DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
        for (DynamicObject changeItem : changeItems){
            DynamicObject basedata = changeItem.getDynamicObject("fbasedataid");
            String fieldName = basedata.getString("number");
            String fieldKey = basedata.getString("changeapplykey");
            if(fieldKey!=null && !fieldKey.isEmpty() && !fieldKey.equals(" ")){
                this.getView().setVisible(true,"bef_"+fieldKey,"aft_"+fieldKey);
            } else{
                this.getView().setVisible(true,"bef_"+fieldName,"aft_"+fieldName);
            }
        }
    }
    
    /**
     * Adding a row needs a chosen change type, because the card picker and the copied columns both
     * depend on the type's change items. Without a type the user gets an error instead of the
     * picker.
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("main_add_row")){
            DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
            if (changeType == null) {
                String errMsg = ResManager.loadKDString("请先选择变更类型。", "FaChangeApplyPlugin_1", "fi-fa-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg);
            }else {
                this.showRealCard();
            }
        }
    }
    
    /**
     * After any operation other than close, a bill that has been saved (id not 0) gets its entry
     * restyled and refreshed. The whole view is refreshed in every case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String type = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        List<String> doOperateType = Collections.singletonList("close");
        if (! doOperateType.contains(type) && getModel().getDataEntity().getLong("id") != 0){
            String changeNo = getPageCache().get("changeNo");
            EntryGrid entryGrid = this.getControl("main_changebillentry");
            FaChangeBillUtil.setEntryCellStyleChange(Boolean.parseBoolean(changeNo),true,getModel(),entryGrid,"changeitem","main_changebillentry","",null,null);
            this.getView().updateView("main_changebillentry");
        }
        this.getView().updateView();
    }
    
    /**
     * Limits the org picker to orgs that have an enabled book and that the user may use for
     * fa_change_dept under the given permission key. Of these, only orgs linked to the header
     * asset org through getFromOrgs are kept.
     */
    private void beforeOrgSelect(BeforeF7SelectEvent evt)
    {
        List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("assetorg");
        if(assetOrg!=null){
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09",assetOrg.getLong("id"),"10",true);
            filters.add(new QFilter("id", "in",fromOrgList));
            filters.add(qFilter);
        }else{
            // With no asset org an always-false filter is added, so the picker lists nothing
            // rather than every org.
            filters.add(QFilter.of("1 != 1"));
        }
    }
    
    /**
     * Opens the real-card list modally under the fa_realcard_listf7 form with multi-select on. The
     * "realcard" callback id routes the chosen rows to closedCallBack.
     */
    private void showRealCard(){
        ListShowParameter param = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        param.setCloseCallBack(new CloseCallBack(this, "realcard"));
        param.setHasRight(true);
        param.setListFilterParameter(new ListFilterParameter(this.getSelectFilter(),null));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fa_realcard_listf7");
        this.getView().showForm(param);
    }

    /**
     * Builds the card list filter. Cards already in the entry are skipped, the list is limited to
     * the header org, and the shared real-card F7 conditions are added.
     */
    private List<QFilter> getSelectFilter(){

        IDataModel model = this.getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        Set<Object> realCardIds = new HashSet<>();
        Set<Object> mRealCardIds = this.getReadCardIDByEntity("main_changebillentry",null);
        realCardIds.addAll(mRealCardIds);
        if(realCardIds.size()>0) {
            rangeFilterList.add(new QFilter("id", "not in", realCardIds));
        }
        // The org must already be set here, because the value is unboxed straight into a long.
        long orgId = (Long) model.getValue("org_id");
        rangeFilterList.add(new QFilter("org", "=", orgId));
        FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");

        String changeMapStr = this.getPageCache().get("change_map_cache");
        Set<Object> cardChangeMapItems = (Set<Object>)SerializationUtils.deSerializeFromBase64(changeMapStr);

        Set<Object> changeItems = getChangeItems();
        // If any selected change item is in the cached lease-mapped set, cards whose sourceflag is
        // LEASECONTRACT or INITLEASECONTRACT are left out of the list.
        if (CollectionUtils.containsAny(changeItems,cardChangeMapItems)) {
            rangeFilterList.add(new QFilter("sourceflag","not in",new String[]{"LEASECONTRACT","INITLEASECONTRACT"}));
        }

        return rangeFilterList;
    }

    /**
     * Returns the primary keys of the items in the changeitem multi-basedata field, for the
     * overlap check in getSelectFilter.
     */
    private Set<Object> getChangeItems(){
        DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitem");
        Set<Object> selectItems = new HashSet<>();
        for (DynamicObject dataBody : changeItems){
            DynamicObject item = dataBody.getDynamicObject("fbasedataid");
            selectItems.add(item.getPkValue());
        }
        return selectItems;
    }
    /**
     * Walks every row of the named entry and collects the ids of non-empty realcard cells. Given a
     * map, it also records each card's number against its id; in this class it is only called with
     * null.
     */
    Set<Object> getReadCardIDByEntity(String entityName,Map<String,Long> number2RealIdMap){
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        DynamicObject realCard;
        int rowcount = model.getEntryRowCount(entityName);
        for(int i=0;i<rowcount;i++){
            realCard = (DynamicObject)model.getValue("realcard",i);
            if(realCard!=null){
                realCardIds.add(realCard.getPkValue());
                if(number2RealIdMap!=null){
                    number2RealIdMap.put(realCard.getString("number"),realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }
    /**
     * Handles the card picker's return. For each selected card it adds one entry row, sets
     * realcard, and copies each change item's value from the card into the row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if ("realcard".equals(evt.getActionId())) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
                Map<String,String> assignFieldsMap = new HashMap<>(changeItems.size());
                for (DynamicObject objdata : changeItems){
                    DynamicObject changeItem = objdata.getDynamicObject("fbasedataid");
                    // Only items with a non-empty changeapplykey go into the map. It maps item
                    // number to the column suffix used when no bef_ column matches the number
                    // itself.
                    if(changeItem.getString("changeapplykey")!=null && !changeItem.getString("changeapplykey").isEmpty()){
                        assignFieldsMap.put(changeItem.getString("number"),changeItem.getString("changeapplykey"));
                    }
                }

                List<String> entryFields = this.getEntryFields();
                String changeNo = getPageCache().get("changeNo");
                for (ListSelectedRow row : returnDataList) {
                    int index = getModel().createNewEntryRow("main_changebillentry");
                    getModel().setValue("realcard", row.getPrimaryKeyValue(), index);

                    for (DynamicObject obj : changeItems){
                        DynamicObject item = obj.getDynamicObject("fbasedataid");
                        String field = item.getString("number");
                        DynamicObject realCard = (DynamicObject) this.getModel().getValue("realcard",index);
                        if(entryFields.contains("bef_"+field)){
                            // The before column always takes the card's current value. The after
                            // column gets the same value only when the entry has it and changeNo
                            // is true, so it starts as an editable copy.
                            getModel().setValue("bef_" + field, realCard.get(field), index);
                            if(entryFields.contains("aft_"+field) && Boolean.parseBoolean(changeNo)){
                                getModel().setValue("aft_" + field, realCard.get(field), index);
                            }
                        } else if (assignFieldsMap.containsKey(field)) {
                            // Fallback for items whose column differs from their number. For
                            // example, an item numbered x with key y puts the card's x value into
                            // bef_y. Nothing is written to the after column on this path.
                            getModel().setValue("bef_" + assignFieldsMap.get(field), realCard.get(field), index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a change item only if its topic is fa_card_real and its number is not in the
     * forbidden list; a rejected item shows a tip naming it. The item must also have a bef_ column
     * in the entry, under its number or its changeapplykey. Without one the result is false and no
     * tip is shown.
     */
    private boolean check(DynamicObject changeItem){
        String changeSource = changeItem.getString("topic");
        List<String> entryFields = this.getEntryFields();
        boolean result = false;
        if (("fa_card_real".equals(changeSource) && !(this.getForbiddenList().contains(changeItem.getString("number"))))){
            result = true;
        }
        else {
            String msg = String.format(ResManager.loadKDString("变更申请单不支持%s可变更项目的变更，请通过变更单进行变更。",
                    "FaChangeApplyPlugin_2", "fi-fa-formplugin",new Object[0]),changeItem.get("name"));
            this.getView().showTipNotification(msg);
        }
        if (!entryFields.contains("bef_"+changeItem.getString("number")) && !entryFields.contains("bef_"+changeItem.getString("changeapplykey"))){
            result = false;
        }
        return result;
    }
    /**
     * Lists the names of all properties of the main_changebillentry entity. Other methods use it
     * to test whether a bef_ or aft_ column exists.
     */
    private List<String> getEntryFields(){
        List<String> propertyList = new ArrayList<>(50);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getAllEntities().get("main_changebillentry").getProperties();
        for (IDataEntityProperty property : properties){
            String propertyName = property.getName();
            propertyList.add(propertyName);
        }
        return propertyList;
    }

    private List<String> getChangedFields(){
        List<String> fields = new ArrayList<>(30);
        List<String> entryFields = this.getEntryFields();
        for (String field : entryFields){
            // Uses contains rather than a prefix test, so any property with bef_ or aft_ anywhere
            // in its name counts as a change column.
            if (!(field.contains("bef_") || field.contains("aft_"))){
                continue;
            }else {
                fields.add(field);
            }
        }
        return fields;
    }
    /**
     * Reads the item ids from the change type's changetypeentry rows and loads their topic,
     * number, name and changeapplykey. It keeps the items that pass check and writes them to
     * changeitem. A cleared type clears the item list.
     */
    private void setChangeItems(){
        DynamicObject changeType = (DynamicObject)this.getModel().getValue("changetype");
        if(changeType != null) {
            DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
            List<Long> ids = new ArrayList<>(changeTypeEntry.size());
            for (DynamicObject entryRow : changeTypeEntry){
                DynamicObject changeItem = entryRow.getDynamicObject("changeitem");
                ids.add(changeItem.getLong("id"));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("fa_change_item", "id,topic,number,name,changeapplykey",
                    new QFilter[]{new QFilter("id", "in", ids)});
            List<Long> setItems = new ArrayList<>(query.size());
            for (DynamicObject obj : query){
                if (this.check(obj)){
                    setItems.add(obj.getLong("id"));
                }
            }
            this.getModel().setValue("changeitem", setItems.toArray());
        }else {
            this.getModel().setValue("changeitem", null);
        }
    }
    /**
     * The fa_card_real items not in the forbidden list are queried first. Change types whose entry
     * matches an item outside that set are then found, and those types are excluded from the
     * change type picker.
     */
    private List<QFilter> getChangeTypeFilters(){
        List<QFilter>  list = new ArrayList<>(1);
        List<String> forbiddenList = this.getForbiddenList();
        QFilter qFilter0 = new QFilter("topic","=","fa_card_real").and("number","not in",forbiddenList);
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item","id",new QFilter[]{qFilter0});
        List<Long> itemIds = new ArrayList<>(changeItems.size());
        changeItems.forEach(item -> itemIds.add(item.getLong("id")));
        QFilter qFilter1 = new QFilter("changetypeentry.changeitem","not in",itemIds);
        DynamicObjectCollection allChangeTypes = QueryServiceHelper.query("fa_change_type","id",qFilter1.toArray());
        Set<Long> useableChangeTypeIds = new HashSet<>();
        for (DynamicObject changeType :allChangeTypes){
            useableChangeTypeIds.add(changeType.getLong("id"));
        }
        list.add(new QFilter("id", "not in", useableChangeTypeIds ));
        return list;
    }
    /**
     * Card fields that the change type picker and check reject as change items for this
     * application.
     */
    private List<String> getForbiddenList(){
        List<String> fields = new ArrayList<>(28);
        fields.add("barcoderule");
        fields.add("srcbillnumber");
        fields.add("sourceentrysplitseq");
        fields.add("sourceentryid");
        fields.add("numberrule");
        fields.add("numberruleexist");
        fields.add("billnocoderuleexist");
        fields.add("billnocoderuleexist");
        fields.add("isbak");
        fields.add("masterid");
        fields.add("masterid");
        fields.add("sourceflag");
        fields.add("isexischangednumber");
        fields.add("isexischangedbillo");
        fields.add("isexischangedbar");
        fields.add("isimport");
        fields.add("srcbillid");
        fields.add("srcbillentityname");
        fields.add("barcoderecovery");
        fields.add("billnorecovery");
        fields.add("numberrecovery");
        fields.add("billstatus");
        fields.add("mergedcard");
        fields.add("originaldata");
        fields.add("radiogroupfield");
        fields.add("barcoderuleexist");
        fields.add("billnocoderule");
        fields.add("realaccountdate");
        return fields;
    }
}
