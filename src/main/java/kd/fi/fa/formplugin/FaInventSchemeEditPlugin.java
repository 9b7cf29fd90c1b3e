/*
 * Runs the edit form of an inventory scheme. Each entry row holds an asset unit, an optional task
 * split rule, a charge person, split fields and a sub-entry of split tasks, each task with a
 * status. Opening the form requires a license. After load and after save, setEnableByStatus locks
 * row fields once any task in the row has a status other than A or Z, and deleting or clearing the
 * rule is refused for such rows. The task rule button sends the row's rule to a modal dialog, and
 * closedCallBack merges the returned rule back into the row, matching tasks by taskid. The assign
 * toolbar item saves the scheme, sends still-open tasks for assignment, then reloads their
 * statuses into the page.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.constants.InventoryTaskRule;
import kd.fi.fa.constants.InventoryTaskRuleRow;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaInventSchemeEditPlugin extends AbstractBillPlugIn {
	/**
	 * Field keys of the scheme's entries. KEY_ASSETUNIT and PARAMKEY_ASSETUNIT share the value
	 * "assetunit": the first names the entry field, the second names the custom parameter passed
	 * to the task rule dialog.
	 */
	private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ASSETUNIT = "assetunit";
    private static final String KEY_TASKRULE = "taskrule";
    private static final String KEY_TASKSTATUS = "taskstatus";
    private static final String PARAMKEY_ASSETUNIT = "assetunit";
    private static final String KEY_CHARGEPERSON = "chargeperson";
    private static final String KEY_SPLITDETAILENTITY = "splitdetailentity";
    private static final String KEY_SPLITFIELDVALUE = "splitfieldvalue";
    private static final String KEY_INVENTPERSON = "inventperson";
    private static final String KEY_ENTRYSTATUS = "entrystatus";
    private static final String KEY_TASKID = "taskid";
    private static final String KEY_SPLITFIELDENTITY = "splitfieldentity";
    private static final String KEY_SPLITFIELD = "splitfield";
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Checks whether the current user holds a license for this bill object. If not, the form
		// is cancelled before it is built.
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc800001aac", "fa_inventscheme_new",
				Long.valueOf(RequestContext.get().getUserId()));
		if (!(result.getHasLicense())) {
			// When the mode type is 3 and the product version is 1.0, 2.0 or 3.0, a different
			// cancel message replaces the default. For any other mode or version the default
			// message stays.
			boolean isConstellation = LicenseServiceHelper.getModeType() == 3;
            String version = LicenseServiceHelper.getProductVersion();
            String errStr = ResManager.loadKDString("没有“财务+供应链+制造分组”中“固定资产”模块许可，请联系管理员。",
                    "FaInventSchemeEditPlugin_0", "fi-fa-formplugin", (Object[])new Object[0]);
			if (isConstellation) {
                switch (version) {
                    case "1.0":
                    case "2.0":
                    case "3.0":
                        errStr = ResManager.loadKDString("没有财务会计专业分组许可，请联系管理员。",
                                "FaInventSchemeEditPlugin_1", "fi-fa-formplugin", (Object[])new Object[0]);
                    case "4.0":
                }
			}
            e.setCancel(true);
            e.setCancelMessage(errStr);
            // Passes on the form the license check supplies for a cancelled open, so the framework
            // can show it in place of the scheme.
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
		}else {
            super.preOpenForm(e);
		}
	}
	
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_TASKRULE);
        // Users without permission on all orgs may only pick from their permitted org ids when
        // choosing the creating org.
        final BasedataEdit createOrgF7 = (BasedataEdit)this.getControl("createOrg");
        createOrgF7.addBeforeF7SelectListener(listener -> {
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                List<Long> orgIds = userHasPermOrgs.getHasPermOrgs();
                ListShowParameter param = (ListShowParameter)listener.getFormShowParameter();
                param.setCustomParam("orgFuncId", "09");
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
            }
        });
        final UserEdit chargeperson = (UserEdit)this.getControl(KEY_CHARGEPERSON);
        final BasedataEdit assetUnitF7 = (BasedataEdit)this.getControl(PARAMKEY_ASSETUNIT);
        // The asset unit picker gets three restrictions in turn: business units of tree type "09"
        // not already used on another row, the shared permission filter for this bill, and
        // children of the current creating org.
        assetUnitF7.addBeforeF7SelectListener(v -> {
            this.setF7Filter(v, this::getAssetUnitF7Filter);
            FaFormPermissionUtil.beforeAssetUnitSelectV2(this.getView().getPageId(), v, "fa_inventscheme_new");
            final DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            // If no creating org is set, the set stays empty, and getChildOrgId receives an empty
            // set.
            final Set<Long> orgids = new HashSet<Long>(1);
            if (createorg != null) {
                orgids.add(createorg.getLong("id"));
            }
            final Set<Long> childOrgId = FaFormPermissionUtil.getChildOrgId("09", orgids, true);
            final ListShowParameter showParam = (ListShowParameter)v.getFormShowParameter();
            final ListFilterParameter filterParam = showParam.getListFilterParameter();
            showParam.setCustomParam("orgFuncId", "09");
            filterParam.getQFilters().add(new QFilter("id", "in", (Object)childOrgId));
        });
        // Charge person selection is limited to single choice and to users whose entry rows have
        // ispartjob false.
        chargeperson.addBeforeF7SelectListener(listener -> {
            final ListShowParameter showParam = (ListShowParameter)listener.getFormShowParameter();
            final ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter("entryentity.ispartjob", "=", (Object)Boolean.FALSE));
            showParam.setMultiSelect(false);
        });
        this.addItemClickListeners("tbmain");

	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object orgId = this.getModel().getValue("createorg");
        this.getModel().setValue("useorg", orgId);
        this.getModel().setValue("org", orgId);
	}
	
	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Values written while the form is created and bound would otherwise leave the model
        // marked as changed before the user edits anything.
        this.getModel().setDataChanged(false);
	}
	
	@Override
	public void afterLoadData(EventObject e) {
        DynamicObject inventScheme = this.getModel().getDataEntity();
        fillTaskIdForSplitEntry();
        this.setEnableByStatus(inventScheme);
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control)evt.getSource();
        // The task rule button always acts on the entry row that is current when it is clicked.
        if (ctlSource.getKey().equalsIgnoreCase(KEY_TASKRULE)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.showTaskRuleSet(rowIndex);
        }
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String type = ((AbstractOperate)args.getSource()).getOperateKey();
        // A save can change task statuses on the stored bill, so the row locks are recomputed from
        // the saved entity.
        if (type.equalsIgnoreCase("save")) {
            IDataModel model = this.getModel();
            DynamicObject inventScheme = model.getDataEntity(true);
            this.setEnableByStatus(inventScheme);
        }
	}
	
	@Override
    public void itemClick (ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        // Assign flow: drop empty rows, refuse a closed scheme (billstate C), save, collect open
        // tasks, assign them, then reload so the page shows the new statuses.
        if ("assign".equalsIgnoreCase(itemKey)) {
            model.clearNoDataRow();
            DynamicObject inventScheme = model.getDataEntity(true);
            if ("C".equals(inventScheme.getString("billstate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已关闭，不能下达任务。",
                        "FaInventSchemeEditPlugin_2", "fi-fa-formplugin", new Object[0]));
                return;
            }
            // The save has to succeed before assigning, so the task primary keys sent below exist
            // in storage. On failure the user is told to save again and nothing is assigned.
            OperationResult opResult = SaveServiceHelper.saveOperate("fa_inventscheme_new", new DynamicObject[]{inventScheme});
            if (!opResult.isSuccess()) {
                String errStr = ResManager.loadKDString("盘点方案保存失败，请重新保存。",
                        "FaInventSchemeEditPlugin_3", "fi-fa-formplugin", new Object[0]);
                this.getView().showTipNotification(errStr);
                return;
            }
            DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
            Set<Object> pkSet = new HashSet<>();
            // Only tasks in status A or Z are sent. Any other status counts as already issued, so
            // an empty set means every task has been issued.
            List<String> statusList = Arrays.asList("A", "Z");
            for (DynamicObject rowDy : entries) {
                DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (statusList.contains(status)) {
                        pkSet.add(taskDy.getPkValue());
                    }
                }
            }
            if (pkSet.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所有任务均已下达，请勿重复下达。",
                        "FaInventSchemeEditPlugin_4", "fi-fa-formplugin", new Object[0]));
            } else {
                Object[] taskPks = pkSet.toArray(new Object[pkSet.size()]);
                FaInventoryTaskList.inventoryAssign(taskPks);
                // The scheme is reloaded from storage because inventoryAssign changes task
                // statuses there and not in the page model. The reloaded copy then drives the
                // locks and the status refresh.
                inventScheme = BusinessDataServiceHelper.loadSingle(inventScheme.getPkValue(), "fa_inventscheme_new");
                this.setEnableByStatus(inventScheme);
                this.refreshTaskStatus(inventScheme);
                this.getView().showSuccessNotification(ResManager.loadKDString("下达成功，可在盘点方案列表界面联查盘点任务。",
                        "FaInventSchemeEditPlugin_5", "fi-fa-formplugin", new Object[0]));
                this.getView().updateView();
            }
        }
    }
	
    /**
     * Copies each split task's entrystatus from the given scheme (usually the freshly loaded one)
     * into the page model, matching on the task's primary key "id", not on taskid. Tasks in the
     * page that have no match keep their current status.
     */
    void refreshTaskStatus(DynamicObject inventScheme){
        Map<Long,String> curStatusMap = new HashMap<>();
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        for (DynamicObject rowDy : entries) {
            DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (DynamicObject taskDy : taskDys) {
                String status = taskDy.getString(KEY_ENTRYSTATUS);
                curStatusMap.put(taskDy.getLong("id"),status);
            }
        }
        DynamicObject curInventScheme = this.getModel().getDataEntity(true);
        DynamicObjectCollection curEntries = curInventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        for(DynamicObject curRowDy:curEntries){
            DynamicObjectCollection taskDys = curRowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (DynamicObject taskDy : taskDys) {
                Long id = taskDy.getLong("id");
                if(curStatusMap.containsKey(id)){
                    taskDy.set(KEY_ENTRYSTATUS,curStatusMap.get(id));
                }
            }
        }
    }
    /**
     * Returns true when every split task in every row is in status A or Z, and false at the first
     * task with any other status. A scheme with no entries or no tasks returns true.
     */
    Boolean getTaskStatus(DynamicObject inventScheme) {
        Boolean result = true;
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        if (entries != null && entries.size() > 0) {
            for (DynamicObject rowDy : entries) {
                DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (!"A".equalsIgnoreCase(status) && !"Z".equalsIgnoreCase(status)) {
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only ever disables fields and never re-enables them. Example: a row with a rule and a task
     * in status B gets assetunit, finaccountdate and chargeperson locked. The same row with all
     * tasks in A or Z gets only chargeperson locked. A row with no rule and a task in B also has
     * taskrule and chargeperson locked.
     */
    void setEnableByStatus(DynamicObject inventScheme) {
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        if (entries != null && entries.size() > 0) {
            // rowIndex tracks the position of rowDy in the view, because the enhanced for loop
            // gives no index.
            int rowIndex = 0;
            for (DynamicObject rowDy : entries) {
                Boolean rowEnable = true;
                DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (!"A".equalsIgnoreCase(status) && !"Z".equalsIgnoreCase(status)) {
                        rowEnable = false;
                        break;
                    }
                }
                boolean isEmptyRule = StringUtils.isEmpty(rowDy.getString(KEY_TASKRULE));
                if (isEmptyRule) {
                    if (!rowEnable) {
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{KEY_ASSETUNIT});
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"finaccountdate"});
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{KEY_TASKRULE});
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{KEY_CHARGEPERSON});
                    }
                } else {
                    if (!rowEnable) {
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{KEY_ASSETUNIT});
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"finaccountdate"});
                    }
                    // Whenever a row has a rule, its charge person stays locked, matching
                    // propertyChanged, which clears the charge person on rows that have a rule.
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{KEY_CHARGEPERSON});
                }
                ++rowIndex;
            }
        }
    }

    /**
     * Builds the id filter for the asset unit picker. It queries the org structure for business
     * units of tree type "09" and leaves out units already chosen on any entry row, including the
     * current one. Example: units 10, 11 and 12 exist and row 0 holds 11, so the filter is id in
     * {10, 12}.
     */
    private QFilter getAssetUnitF7Filter() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        Set<Long> assetunits = new HashSet<Long>();
        for (int i = 0; i < rowCount; ++i) {
            DynamicObject assetunit = (DynamicObject)model.getValue(KEY_ASSETUNIT, i);
            if (assetunit != null) {
                assetunits.add(assetunit.getLong("id"));
            }
        }
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "09");
        QFilter leafFilter = new QFilter("isbizunit", "=", Boolean.valueOf(true));
        QFilter[] filters = new QFilter[] { treeTypeFilter, leafFilter };
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filters);
        Set<Long> leafOrgs = new HashSet<Long>();
        for (DynamicObject s : orgs) {
            Long curId = s.getLong("org.id");
            if (!assetunits.contains(curId)) {
                leafOrgs.add(s.getLong("org.id"));
            }
        }
        return new QFilter("id", "in", leafOrgs);
    }

    /**
     * Adds the supplied filter to the picker's list filters. filterFn is evaluated only when the
     * picker is about to open, so it sees the current rows.
     */
    private void setF7Filter(final BeforeF7SelectEvent e, final Supplier<QFilter> filterFn) {
        final ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
        final ListFilterParameter filterParam = showParam.getListFilterParameter();
        filterParam.getQFilters().add(filterFn.get());
    }
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (KEY_ENTRYENTITY.equals(e.getEntryProp().getName())) {
            // Every selected row is checked. One row with an issued task (status not A or Z)
            // cancels the whole deletion, including the other selected rows.
            int[] rowIndexs = e.getRowIndexs();
            IDataModel model = this.getModel();
            DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
            for (int i : rowIndexs) {
                DynamicObject entry = entries.get(i);
                DynamicObjectCollection taskDys = entry.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                Boolean rowEnable = true;
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (!"A".equalsIgnoreCase(status) && !"Z".equalsIgnoreCase(status)) {
                        rowEnable = false;
                        break;
                    }
                }
                if (!rowEnable) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在已下达的盘点任务，不允许删除。",
                            "FaInventSchemeEditPlugin_6", "fi-fa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the callback registered by showTaskRuleSet under the action id "taskrule" is
        // handled here.
        if (KEY_TASKRULE.equalsIgnoreCase(actionId)) {
            this.receiveTaskRuleSet(closedCallBackEvent);
        }
    }

    private void receiveTaskRuleSet(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        if (closedCallBackEvent.getReturnData() != null) {
            // A null or blank return means the dialog closed without a result, and the row is left
            // unchanged.
            String str = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                return;
            }
            InventoryTaskRule inventoryTaskRule = (InventoryTaskRule)SerializationUtils.fromJsonString(str, (Class)InventoryTaskRule.class);
            // The result is applied to the row that is current now, which showTaskRuleSet set via
            // getTaskRuleObj before opening the dialog.
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            model.setValue(KEY_TASKRULE, inventoryTaskRule.getRulename(), rowIndex);
            // Setting a rule clears the charge person, because a row with a rule keeps its charge
            // person empty and locked.
            model.setValue(KEY_CHARGEPERSON, null, rowIndex);
            // Makes the target row current again, so that deleteEntryRow and createNewEntryRow,
            // which take no parent index, act on this row's split tasks.
            model.setEntryCurrentRowIndex("entryentity", rowIndex);
            // Groups the returned rule rows by taskId, with a null id counted as 0. LinkedHashMap
            // keeps the dialog's order.
            Map<Long, List<InventoryTaskRuleRow>> rowMap = new LinkedHashMap<Long, List<InventoryTaskRuleRow>>();
            for (InventoryTaskRuleRow rowEntry : inventoryTaskRule.getEntryRows()) {
                long taskId = rowEntry.getTaskId() == null ? 0L : rowEntry.getTaskId().longValue();
                if (rowMap.containsKey(taskId)) {
                    rowMap.get(taskId).add(rowEntry);
                } else {
                    List<InventoryTaskRuleRow> rows = new ArrayList<InventoryTaskRuleRow>();
                    rows.add(rowEntry);
                    rowMap.put(taskId, rows);
                }
            }
            DynamicObjectCollection entries = model.getEntryEntity("entryentity");
            DynamicObject curDy = entries.get(rowIndex);
            DynamicObjectCollection taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            Set<Long> existsIds = new HashSet<Long>();
            int rowcount = taskRuleEntries.size();
            // Deletes split tasks whose taskid is absent from the returned rule. After a delete,
            // the later rows shift up one place, so i and rowcount both step back and the same
            // index is examined again.
            for (int i = 0; i < rowcount; ++i) {
                long rowId = taskRuleEntries.get(i).getLong(KEY_TASKID);
                if (rowMap.containsKey(rowId)) {
                    existsIds.add(rowId);
                    continue;
                }
                model.deleteEntryRow(KEY_SPLITDETAILENTITY, i);
                --i;
                --rowcount;
            }
            taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            rowcount = taskRuleEntries.size();
            // The surviving tasks are updated from the first rule row with their id and renumbered
            // from 1. New rows continue the same sequence. Example: tasks with taskid 1, 2, 3 and
            // a rule returning ids 1, 3 and null: task 2 is deleted, tasks 1 and 3 become 1 and 2,
            // and the null row is appended as 3.
            int seq = 1;
            for (int i = 0; i < rowcount; ++i) {
                long rowId = taskRuleEntries.get(i).getLong(KEY_TASKID);
                InventoryTaskRuleRow rowEntry = rowMap.get(rowId).get(0);
                String fieldValueStr = SerializationUtils.toJsonString(rowEntry.getSplitFieldMap());
                model.setValue(KEY_SPLITFIELDVALUE, fieldValueStr, i, rowIndex);
                model.setValue(KEY_INVENTPERSON, rowEntry.getInventperson(), i, rowIndex);
                model.setValue(KEY_ENTRYSTATUS, (Object)rowEntry.getTaskStatus(), i, rowIndex);
                model.setValue(KEY_TASKID, (Object)seq++, i, rowIndex);
            }
            for (InventoryTaskRuleRow rowEntry : inventoryTaskRule.getEntryRows()) {
                // A rule row is appended when its taskId was not kept above. This covers null ids,
                // ids that had no existing task, and each extra row sharing a new id.
                if (!existsIds.contains(rowEntry.getTaskId())) {
                    int rowIndex1 = model.createNewEntryRow(KEY_SPLITDETAILENTITY);
                    String fieldValueStr = SerializationUtils.toJsonString((Object)rowEntry.getSplitFieldMap());
                    model.setValue(KEY_SPLITFIELDVALUE, fieldValueStr, rowIndex1, rowIndex);
                    model.setValue(KEY_INVENTPERSON, rowEntry.getInventperson(), rowIndex1, rowIndex);
                    model.setValue(KEY_ENTRYSTATUS, rowEntry.getTaskStatus(), rowIndex1, rowIndex);
                    model.setValue(KEY_TASKID, (Object)seq++, rowIndex1, rowIndex);
                }
            }
            // The split field sub-entry is rebuilt from the rule's comma-separated list. Only the
            // whole string is trimmed, and blank pieces are skipped, so "a,,b" gives two rows.
            model.deleteEntryData(KEY_SPLITFIELDENTITY);
            if (!StringUtils.isBlank(inventoryTaskRule.getSplitfields())) {
                String[] fieldArr = inventoryTaskRule.getSplitfields().trim().split(",");
                for (String field : fieldArr) {
                    if (StringUtils.isBlank(field)) continue;
                    int rowIndex2 = model.createNewEntryRow(KEY_SPLITFIELDENTITY);
                    model.setValue(KEY_SPLITFIELD, field, rowIndex2, rowIndex);
                }
            }
        }
    }

    /**
     * Opens the task rule dialog modally for one entry row. It passes the row's taskstatus, the
     * row's current rule as JSON and the asset unit id, and registers the "taskrule" callback. The
     * row needs a taskstatus value. If no asset unit is chosen, the dialog is not opened and a tip
     * is shown.
     */
    void showTaskRuleSet(int rowIndex) {
        IDataModel model = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fa_inventory_taskrule");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String taskStatus = model.getValue(KEY_TASKSTATUS, rowIndex).toString();
        showParameter.setCustomParam(KEY_TASKSTATUS, taskStatus);
        InventoryTaskRule taskRuleObj = this.getTaskRuleObj(rowIndex);
        String taskRuleJsonStr = SerializationUtils.toJsonString((Object)taskRuleObj);
        showParameter.setCustomParam("entryjson", taskRuleJsonStr);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_TASKRULE);
        showParameter.setCloseCallBack(closeCallBack);
        DynamicObject entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY).get(rowIndex);
        DynamicObject assetunit = entryentity.getDynamicObject(KEY_ASSETUNIT);
        if (assetunit == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资产组织。",
                    "FaInventSchemeEditPlugin_7", "fi-fa-formplugin", new Object[0]));
            return;
        }
        String assetunitid = assetunit.getString("id");
        showParameter.setCustomParam(PARAMKEY_ASSETUNIT, assetunitid);
        this.getView().showForm(showParameter);
    }

    /**
     * Turns one entry row into an InventoryTaskRule and makes that row current. When the rule name
     * is null or empty, the split fields and task rows are sent empty, whatever the sub-entries
     * hold.
     */
    InventoryTaskRule getTaskRuleObj(int rowIndex) {
        IDataModel model = this.getModel();
        model.setEntryCurrentRowIndex("entryentity", rowIndex);
        InventoryTaskRule taskRule = new InventoryTaskRule();
        Object ruleName = model.getValue(KEY_TASKRULE, rowIndex);
        taskRule.setRulename((ruleName == null) ? "" : ruleName.toString());
        if (!StringUtils.isEmpty(taskRule.getRulename())) {
            String splitFieldStr = this.getSplitFieldStr(rowIndex);
            taskRule.setSplitfields(splitFieldStr);
            List<InventoryTaskRuleRow> rowList = this.getTaskRuleEntries(rowIndex);
            taskRule.setEntryRows(rowList);
        } else {
            taskRule.setSplitfields("");
            taskRule.setEntryRows(new ArrayList<InventoryTaskRuleRow>());
        }
        return taskRule;
    }

    /**
     * Reads each split task of the row back into an InventoryTaskRuleRow. It parses the JSON split
     * field map, or leaves an empty map when that field is blank. It sets the counter person id
     * only when one is set, and copies entrystatus and taskid.
     */
    List<InventoryTaskRuleRow> getTaskRuleEntries(int rowIndex) {
        IDataModel model = this.getModel();
        List<InventoryTaskRuleRow> rowList = new ArrayList<InventoryTaskRuleRow>();
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        if (entries.size() > 0) {
            DynamicObject curDy = entries.get(rowIndex);
            model.setEntryCurrentRowIndex("entryentity", rowIndex);
            DynamicObjectCollection taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (DynamicObject dy : taskRuleEntries) {
                LinkedHashMap<String, String> fieldMap;
                InventoryTaskRuleRow row = new InventoryTaskRuleRow();
                row.setSplitFieldMap(new LinkedHashMap<String, String>());
                String jsonStr = dy.getString(KEY_SPLITFIELDVALUE);
                if (!StringUtils.isBlank(jsonStr)) {
                    fieldMap = (LinkedHashMap<String, String>)SerializationUtils.fromJsonString(jsonStr, LinkedHashMap.class);
                    row.setSplitFieldMap(fieldMap);
                }
                if (dy.getDynamicObject(KEY_INVENTPERSON) != null) {
                    row.setInventperson(dy.getDynamicObject(KEY_INVENTPERSON).getLong("id"));
                }
                row.setTaskStatus(dy.getString(KEY_ENTRYSTATUS));
                row.setTaskId(dy.getLong(KEY_TASKID));
                rowList.add(row);
            }
        }
        return rowList;
    }

    /**
     * Numbers the split tasks of every entry row 1, 2, 3 in their stored order. It writes straight
     * to the data entities, so taskid works as a per-row sequence that the rule dialog round trip
     * relies on.
     */
    private void fillTaskIdForSplitEntry() {
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        int size = entries.size();
        for(int i=0;i<size;i++){
            DynamicObject curEntry = entries.get(i);
            DynamicObjectCollection splitEntry = curEntry.getDynamicObjectCollection("splitdetailentity");
            int sizeOfSplitEntry = splitEntry.size();
            for(int j=0;j<sizeOfSplitEntry;j++){
                DynamicObject curSplitEntry = splitEntry.get(j);
                curSplitEntry.set("taskid",j+1);
            }
        }
    }
    /**
     * Joins the row's non-blank split field names with commas, for example rows "a", blank and "b"
     * give "a,b". It returns an empty string when the scheme has no entry rows.
     */
    String getSplitFieldStr(int rowIndex) {
        String result = "";
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        if (entries.size() > 0) {
            DynamicObject curDy = entries.get(rowIndex);
            model.setEntryCurrentRowIndex("entryentity", rowIndex);
            DynamicObjectCollection splitFieldEntries = curDy.getDynamicObjectCollection(KEY_SPLITFIELDENTITY);
            List<String> fieldList = new ArrayList<String>();
            for (DynamicObject dy : splitFieldEntries) {
                String str = dy.getString(KEY_SPLITFIELD);
                if (StringUtils.isBlank(str)) continue;
                fieldList.add(str);
            }
            result = String.join((CharSequence)",", fieldList);
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (KEY_TASKRULE.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing a rule is allowed only when all of its tasks are still in status A or Z.
            // Otherwise the old rule is written back and the user is warned.
            if (changeData.getOldValue() != null && "".equals(changeData.getNewValue())) {
                DynamicObject taskEntry = changeData.getDataEntity();
                DynamicObjectCollection subEntries = taskEntry.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for (DynamicObject subEntry : subEntries) {
                    if (!"A".equals(subEntry.getString(KEY_ENTRYSTATUS)) && !"Z".equals(subEntry.getString(KEY_ENTRYSTATUS))) {
                        IDataModel model = this.getModel();
                        // The flag is set before writing back the old rule, so the change events
                        // that follow are not treated as a new rule being chosen.
                        this.getPageCache().put("ignorePropertyChanged", "1");
                        model.setValue(KEY_TASKRULE, changeData.getOldValue(), changeData.getRowIndex());
                        this.getView().showTipNotification(ResManager.loadKDString("任务拆分规则中存在已下达任务，不能删除。",
                                "FaInventSchemeEditPlugin_8", "fi-fa-formplugin", new Object[0]));
                        return;
                    }
                }
                // Clearing the rule drops the row's split tasks and split fields, and unlocks the
                // charge person for manual entry.
                taskEntry.set(KEY_SPLITDETAILENTITY, null);
                taskEntry.set("splitfieldentity", null);
                this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), new String[]{KEY_CHARGEPERSON});
            }
            if (changeData.getOldValue() == null && StringUtils.isNotEmpty((String)changeData.getNewValue())) {
                // skip the change events raised while the old rule value is being restored
                String ignoreFlag;
                // The flag counts off two events: "1" moves to "2", and "2" removes the flag. Each
                // step returns early, so only the third such event clears the row.
                if ((ignoreFlag = this.getPageCache().get("ignorePropertyChanged")) != null) {
                    if ("1".equals(ignoreFlag)) {
                        this.getPageCache().put("ignorePropertyChanged", "2");
                        return;
                    }
                    if ("2".equals(ignoreFlag)) {
                        this.getPageCache().remove("ignorePropertyChanged");
                        return;
                    }
                }
                // A newly chosen rule starts with no tasks or split fields, and the charge person
                // is cleared and locked, since tasks come from the rule.
                DynamicObject taskEntry = changeData.getDataEntity();
                taskEntry.set(KEY_SPLITDETAILENTITY, null);
                taskEntry.set("splitfieldentity", null);
                this.getModel().setValue(KEY_CHARGEPERSON, null);
                this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), new String[]{KEY_CHARGEPERSON});
            }
        } else if (KEY_CHARGEPERSON.equals(key)) {
            int rowindex;
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData2 = changeSet[0];
            rowindex = changeData2.getRowIndex();
            IDataModel model = this.getModel();
            // A charge person entered on a row that has a non-empty rule is cleared again, so a
            // row never holds both a rule and a charge person.
            Object taskruleObj = model.getValue(KEY_TASKRULE, rowindex);
            if (null != taskruleObj && StringUtils.isNotEmpty(taskruleObj.toString())) {
                model.setValue(KEY_CHARGEPERSON, null, rowindex);
            }
        }
    }

}
