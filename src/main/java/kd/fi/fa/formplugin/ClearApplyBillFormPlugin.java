/*
 * Drives the asset-clear application bill form. Field pickers are filtered by permission and
 * delegated accounting org, and the clear date is bounded by the start date of the org's main
 * book. A new bill gets org, change mode, status and handler defaults. On load, each entry row's
 * asset quantity is rebuilt from its real card and any audited downstream clear bill. Picking a
 * real card in a row checks the card's business status and whether it is current for financial
 * change. It then fills the row's unit and quantities, and initEnable locks or unlocks the clear
 * quantity of every row. Import validation and model filling are delegated to
 * ClearApplyBillImportHandler.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.TypeConverUtil;
import kd.fi.fa.formplugin.importhandler.ClearApplyBillImportHandler;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaQFilter;

/**
 * 清理申请单表单插件
 */
public class ClearApplyBillFormPlugin extends FaBillBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit realCardEdit = this.getView().getControl("realcard");
        // The filter is built inside the listener, so it reads the model as it is when the picker
        // opens, not when the listener is registered.
        realCardEdit.addBeforeF7SelectListener(v -> {
            FaQFilter.realCardQFilter(this.getModel(),v );
        });
        OrgEdit orgF7 = getControl("org");
        if (orgF7 != null) {
            // Only leaf organizations can be chosen as the accounting org.
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            // 行政组织与实际委托分配的主账簿的核算单位过滤，相同过滤
            orgF7.addBeforeF7SelectListener(listener -> FaF7DeptUtils.orgDelegateAssetUnit(listener, this.getModel()));
        }

        // 资产组织F7按权限过滤
        BasedataEdit assetUnit = getControl("assetunit");
        // The permission lookup is scoped to this page and the fa_clearapplybill entity, so the
        // asset units offered depend on the user's rights for this bill type.
        assetUnit.addBeforeF7SelectListener(evt -> FaFormPermissionUtil.beforeAssetUnitSelectV2(this.getView().getPageId(), evt,"fa_clearapplybill"));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setClearApplyBizDate can write cleardate, which marks the model dirty.
        setClearApplyBizDate();
        // Clearing the dirty flag after the default date is written stops an untouched bill from
        // prompting about unsaved changes on close.
        getModel().setDataChanged(false);
    }

    /**
     * Disables the header panel when there is no org or the org has no main book. Otherwise it
     * enables the panel and sets the book's begin date as the earliest allowed clear date. Only
     * for a new bill, it defaults cleardate to the later of today and that begin date.
     */
    private void setClearApplyBizDate() {

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 核算单位为空时，表头面板不可编辑
        if (org == null) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"titlepanelflex"});
            return;
        }
        Long acctOrg = org.getLong("id");

        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(acctOrg);

        // 核算单位下没有主账簿时，表头面板不可编辑
        if (mainBook == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置主账簿", "ClearApplyBillFormPlugin_0", "fi-fa-formplugin", new Object[0]), new Object[] {org.getString("name")}));
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"titlepanelflex"});
            return;
        }

        // 编辑状态逻辑正常，默认值控制
        this.getView().setEnable(Boolean.valueOf(true), new String[] {"titlepanelflex"});
        DateEdit clearDateEdit = this.getView().getControl("cleardate");

        Date bookBeginDate = (Date)mainBook.get("begindate");
        Date sysDate = KDDateUtils.now();
        clearDateEdit.setMinDate(bookBeginDate);

        // 主账簿启用日期和当前系统日期，哪个晚取哪个
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            // When today is earlier than the book's begin date, the begin date is used, so the
            // default never falls below the minimum set on the control.
            if (DateUtil.compareShortDate(sysDate, bookBeginDate) < 0) {
                this.getModel().setValue("cleardate", bookBeginDate);
            } else {
                this.getModel().setValue("cleardate", sysDate);
            }
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The page closes after any confirm dialog is answered, once the base handling has run.
        super.confirmCallBack(messageBoxClosedEvent);
        // 确认回调后关闭当前页面
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the context variable is absent and the parent view's string starts with the
        // main-page grid form, asset unit and org are preset with the default accounting org from
        // the user's permitted asset units.
        Object isChangingMainOrg =this.getModel().getContextVariable("isChangingMainOrg");
        List<Long> assetUnits = FaPermissionUtils.getAllPermissionAsseUnitsV2(this.getView().getPageId(),"fa_clearapplybill");
        Long orgId =  FaPermissionUtils.getDefaultAcctOrg(assetUnits);
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

        if (isChangingMainOrg==null&&parentView != null && parentView.toString().indexOf("FormView-fa_mainpage_grid")==0){
            this.getModel().setValue("assetunit",orgId);
            this.getModel().setValue("org",orgId);
        }

        IDataModel model = this.getModel();
        // 单据状态
        model.setValue("billstatus", BillStatus.A);
        // The change-mode default is looked up with the permission-derived org id, even when the
        // preset above did not run.
        model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue(orgId,"fa_clearapplybill"));
        // 经办人默认为创建人
        model.setValue("handler", model.getValue("creator"));
        // 没有工作流定义时隐藏流程图
        this.isWorkflowVisial();
        // 有父页面时设置组织默认值
        if (this.getView() != null && parentView != null) {
            // The default org is taken from the parent page's cache under the fa_clearbill key.
            FaFormPermissionUtil.selectDefaultOrg(model, parentView.getService(IPageCache.class),"fa_clearbill");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("clrapplybill_entry");
        //下游清理单是否已审核
        boolean clearBillIsAudit = false;
        Object pk =model.getValue("id");
        Map<Long, String> numbersAndIsClearAll = new HashMap<>();
        if (pk != null){
            // Finds downstream clear bills whose source is this bill; the query returns one row
            // per detail entry.
            QFilter srcbillQ = new QFilter("srcbill", "=",
                    TypeConverUtil.ObjToLong(pk));
            DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill",
                    "billstatus,detail_entry.realcard,detail_entry.isclearall", new QFilter[] {srcbillQ});
            for(DynamicObject clearBill : clearBills){
                // The flag is overwritten on each row, so after the loop it reflects only the last
                // row returned.
                clearBillIsAudit = "C".equals(clearBill.getString("billstatus")) ? true : false;
                // The map is keyed by real card id, and a later row for the same card replaces the
                // earlier isclearall value.
                numbersAndIsClearAll.put(clearBill.getLong("detail_entry.realcard"), clearBill.getString("detail_entry.isclearall"));
            }
        }

        for (DynamicObject dyn : entry) {
            // The stored quantity is replaced by the card's current asset amount on every load.
            BigDecimal assetQty = dyn.getDynamicObject("realcard").getBigDecimal("assetamount");
            dyn.set("assetqty", assetQty);
            //若对应的清理单全清，则该行的资产数量需要加上清理数量
            if(clearBillIsAudit){
                // For an audited clear with isclearall "2", the cleared quantity is added back.
                // For example, card amount 3 and clearqty 2 give assetqty 5.
                if("2".equals(numbersAndIsClearAll.get(dyn.getLong("realcard_id")))){
                    dyn.set("assetqty", assetQty.add(dyn.getBigDecimal("clearqty")));
                }
            }
        }
        initEnable();
        this.isWorkflowVisial();
    }

    /**
     * Looks up workflow process definitions bound to fa_clearapplybill in the workflow database.
     * It hides the workflow view when none exist, and runs on both create and load.
     */
    private void isWorkflowVisial(){
        String sql = "SELECT FKEY FROM T_WF_PROCDEF b WHERE  b.FENTRABILLID = ?";
        List<String> dataSet = DB.query(DBRoute.workflow, sql, new String[] { "fa_clearapplybill" }, rh -> {
            List<String> dataList = new ArrayList<>(rh.getRow());
            while (rh.next()) {
                dataList.add(rh.getString("FKEY"));
            }
            return dataList;
        });
        if (dataSet.isEmpty()){
            this.getView().setVisible(Boolean.FALSE,new String[]{"workflowview"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("realcard".equalsIgnoreCase(name)) {
            // Only the first entry of the change set is handled, so the row index comes from that
            // change.
            ChangeData changeData = e.getChangeSet()[0];
            int index = changeData.getRowIndex();
            DynamicObject card = (DynamicObject)model.getValue("realcard", index);
            if (card != null) {
                Date date = (Date)model.getValue("cleardate");
                // Unboxing org_id requires an org on the bill before a card is picked.
                long orgId = ((Long)model.getValue("org_id")).longValue();

                Set<Long> cardIds = new HashSet<>(1);
                cardIds.add(card.getLong("id"));
                //检查实物卡片业务状态
                String msg = FaUtils.checkRealCardBizStatus(cardIds);
                // A non-empty message means the card's business status blocks it. The row's card,
                // unit and both quantities are cleared so no partial row remains.
                if(!msg.isEmpty()){
                    model.setValue("realcard", null, index);
                    model.setValue("measureunit", null, index);
                    model.setValue("clearqty", null, index);
                    model.setValue("assetqty", null, index);
                    this.getView().showErrorNotification(msg);
                    return;
                }

                //检查当前财务变动卡片
                Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG,null);
                if (!existCards.containsAll(cardIds)){
                    model.setValue("realcard", null, index);
                    model.setValue("measureunit", null, index);
                    model.setValue("clearqty", null, index);
                    model.setValue("assetqty", null, index);
                    FaUtils.showErrorRealCardMsg(1,null,card,this.getView());
                    return;
                }

                model.setValue("measureunit", card.getDynamicObject("unit").get("id"), index);
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                // Clear quantity defaults to the card's whole asset amount, so a fresh row means a
                // full clear until the user edits it.
                model.setValue("clearqty", assetQty, index);
                model.setValue("assetqty", assetQty, index);
                // Re-evaluates editability for all rows, not just the changed one.
                this.initEnable();
            } else {
                // Removing the card clears unit and clear quantity but leaves assetqty as it was.
                model.setValue("measureunit", null, index);
                model.setValue("clearqty", null, index);
            }
        }else if ("org".equals(name)) {
            setClearApplyBizDate();
        }
        super.propertyChanged(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // An audited bill (status C) closes without the unsaved-data check.
        String billstatus = (String)this.getModel().getValue("billstatus");
        if ("C".equalsIgnoreCase(billstatus))
            e.setCheckDataChange(false);
    }

    private void initEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("clrapplybill_entry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject card = (DynamicObject)this.getModel().getValue("realcard", i);
            if (card != null) {
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                // compareTo ignores scale, so an amount of 1.00 also locks clearqty. Rows without
                // a card keep their current editability.
                if (assetQty.compareTo(BigDecimal.ONE) == 0) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                } else
                    this.getView().setEnable(Boolean.TRUE, i, new String[] {"clearqty"});
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // A new handler is created for each call, so nothing is carried over between before- and
        // after-import on this plugin.
        ClearApplyBillImportHandler clearApplyBillImportHandler = new ClearApplyBillImportHandler();
        clearApplyBillImportHandler.dataCheck(e);
        super.beforeImportData(e);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // The code-rule check for imported rows is keyed on the assetunit field.
        this.importCheckCodeRule("fa_clearapplybill",e,"assetunit");
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        ClearApplyBillImportHandler clearApplyBillImportHandler = new ClearApplyBillImportHandler();
        // Fills the model from import data after the base import has finished.
        clearApplyBillImportHandler.setData2Model(this.getModel());
    }
}
