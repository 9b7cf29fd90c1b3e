/*
 * Drives the edit form of an asset dispatch bill. It wires the F7 lookups, fills defaults on new
 * bills, keeps the out and in accounting orgs in step with the chosen asset units, checks each
 * entry row's real card, and reshapes import rows. An asset unit choice flows through
 * setOrgByAssetUnit, which derives org or inorg and disables the title panel through
 * setButtonEnable when no valid org is found. A change to org or inorg then resets the dispatch
 * type and every row's evaluate value. Before faconfirm, unsaved data is saved as fa_dispatch_in,
 * and after faconfirm each entry's cost center id is copied into its id field.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;

/**
 * 调拨单
 */
public class FaDispatchBillEditPlugin extends FaBillBaseFormPlugin {
    /**
     * Page cache key set to "true" by afterCreateNewData after the default asset unit is chosen,
     * so later passes skip selectDefaultOrg and only re-derive org from the current asset unit.
     */
    private static final String CACHE_INIT_FLAG = "cache_init_flag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two user buttons open user lists in click, and the picked user comes back through
        // closedCallBack under the action id each button sets.
        this.addItemClickListeners("tbmain");
        this.addClickListeners("changeapplier");
        this.addClickListeners("changeapplierin");
        //实物卡片F7过滤
        BasedataEdit realCardEdit = (BasedataEdit) this.getView().getControl("realcard");
        // The real card filter is built from the model each time the lookup opens, so it follows
        // the org and date held at that moment.
        realCardEdit.addBeforeF7SelectListener(v -> FaQFilter.realCardQFilter(this.getModel(), v));

        //转出资产组织控制权限
        BasedataEdit assetUnit = (BasedataEdit) this.getControl("assetunit");
        // The out and in asset unit lookups each remove the unit already chosen on the other side,
        // so F7 cannot pick the same unit for both.
        assetUnit.addBeforeF7SelectListener(this::beforeOutAssetUnitF7Select);

        //转入资产组织控制权限
        BasedataEdit inAssetUnit = (BasedataEdit) this.getControl("inassetunit");
        inAssetUnit.addBeforeF7SelectListener(this::beforeInAssetUnitF7Select);

        // 转入使用部门F7按转入组织过滤，单选
        DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg");
        DynamicObject inAssetUn = (DynamicObject) this.getModel().getValue("inassetunit");
        BasedataEdit inUserDept = this.getControl("inusedept");

        // Department lookup is filtered by FaF7DeptUtils using the in org and in asset unit, then
        // forced to single selection.
        inUserDept.addBeforeF7SelectListener((evt) -> {
            FaF7DeptUtils.beforeDeptSelect(evt, inOrg, inAssetUn);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });

        // 调拨单转入成本中心F7
        String entityName = getModel().getDataEntity().getDataEntityType().getName();
        // The in cost center lookup is added only when the form's entity is fa_dispatch_in, and it
        // filters by the inorg read from the data entity when the lookup opens.
        if ("fa_dispatch_in".equals(entityName)) {
            BasedataEdit inCostCenter = this.getControl("incostcentrer");
            inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, getModel().getDataEntity().getDynamicObject("inorg")));
        }
    }

    /**
     * Picks the starting out asset unit. A null or empty permitted org list, or a missing parent
     * cache, leaves assetunit untouched. Preference order is the id cached by the parent page
     * under "assetunit", then the login org if it is permitted, then the first permitted org.
     * Example: permitted [101, 205], nothing cached, login org 205 gives 205, while login org 300
     * gives 101.
     */
    private void selectDefaultOrg(IDataModel model, IPageCache pageCache, String entityName) {
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), entityName, "47156aff000000ac");
        if (orgIds == null || orgIds.size() < 1) {
            return;
        }

        //首先获取默认的资产组织,其次取当前登录组织，最后取资产组织权限中的第一个组织
        if (pageCache == null) {
            return;
        }

        String defaultOrg = pageCache.get("assetunit");
        if (defaultOrg != null && !StringUtils.isEmpty(defaultOrg)) {
            // The cached text is parsed as a bos_org id, and when no org is loaded for it the
            // first permitted org is used instead.
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(defaultOrg), "bos_org");
            if (null == orgObject) {
                model.setValue("assetunit", orgIds.get(0));
            } else {
                model.setValue("assetunit", orgObject.get("id"));
            }
            // Both branches end by deriving org from the new asset unit, so org is ready before
            // afterCreateNewData reads it.
            this.setOrgByAssetUnit(true);
        } else {
            Long orgId = RequestContext.get().getOrgId();
            if (orgIds.contains(orgId)) {
                model.setValue("assetunit", orgId);
            } else {
                model.setValue("assetunit", orgIds.get(0));
            }
            this.setOrgByAssetUnit(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // New bills start dated today, with the current user as both applicant and out user.
        Long userId = ContextUtil.getUserId();
        model.setValue("dispatchdate", new Date());
        model.setValue("appliant", userId);
        model.setValue("outuser", userId);

        setUserName();
        // The in asset unit is cleared on every new bill, so the in side must be chosen by the
        // user.
        this.getModel().setValue("inassetunit", null);

        // The parent page is located by its page id, and its page cache supplies the default asset
        // unit.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String isInit = this.getPageCache().get(CACHE_INIT_FLAG);

        //只执行一次
        if (StringUtils.isBlank(isInit) && parentView != null) {
            this.selectDefaultOrg(this.getModel(), parentView.getService(IPageCache.class), "fa_dispatch");
            this.getPageCache().put(CACHE_INIT_FLAG, "true");
            if (this.getModel().getValue("org") == null) {
                return;
            }
        } else if (StringUtils.isNotBlank(isInit)) {
            // 填充以后，再次调用此方法
            this.setOrgByAssetUnit(true);
            if (this.getModel().getValue("org") == null) {
                return;
            }
        }

        //给变动方式字段赋值
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        if (assetUnit != null) {
            long assetunitId = assetUnit.getLong("id");
            model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue(assetunitId, "fa_dispatch"));
        }
        DynamicObject mainAssetBook = null;
        // The main asset book is found by accounting org. Any failure shows its message, disables
        // the title panel and returns, so currency and rate stay unset.
        try {
            mainAssetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(
                    ((DynamicObject) this.getModel().getValue("org")).getPkValue());
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            this.setButtonEnable(false);
            return;
        }

        // Re-enabled here because an earlier failure on this page may have left the title panel
        // disabled.
        this.setButtonEnable(true);

        // Currency is the main book's base currency, which is why the rate below is fixed at 1.
        Long currencyId = mainAssetBook.getDynamicObject("basecurrency").getLong("id");
        model.setValue("currency", currencyId);
        // 汇率默认为1
        BigDecimal exchangeRate = BigDecimal.valueOf(1.0);
        model.setValue("currencyrate", exchangeRate);

        // 获取部门名称
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = getDptNameByUserId(creatorId);
            model.setValue("dptnames", dpt.get("dpt"));
        }

        // dispatchtype stays hidden on a new bill until propertyChanged finds two different orgs.
        FaBizUtils.setDate(getView(), "dispatchdate", (DateEdit) this.getControl("dispatchdate"), false, true);
        this.getView().setVisible(Boolean.FALSE, new String[]{"dispatchtype"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A loaded bill refreshes the user name labels from its user fields, then applies the bill
        // status to the view.
        super.afterLoadData(e);
        setUserName();
        setBillStatus();
    }

    /**
     * 设置转出人，转入人名称
     */
    private void setUserName() {
        // The labels only mirror the user fields. An empty outuser leaves the out label's text as
        // it was, while an empty inuser clears the in label.
        IFormView formView = this.getView();
        DynamicObject outuser = (DynamicObject) this.getModel().getValue("outuser");
        if (outuser != null) {
            ((Label) formView.getControl("outusername")).setText(outuser.getString("name"));
        }
        DynamicObject inuser = (DynamicObject) this.getModel().getValue("inuser");
        if (inuser != null) {
            ((Label) formView.getControl("inusername")).setText(inuser.getString("name"));
        } else {
            ((Label) formView.getControl("inusername")).setText(null);
        }
    }

    /**
     * 通过用户ID找非兼职部门
     */
    public static Map<String, Object> getDptNameByUserId(Long creatorId) {
        // The default result is dpt 0L and dptName null, and it is returned unchanged when the
        // user has no rows or every row is part-time.
        Map<String, Object> userDpt = new HashMap<String, Object>();
        userDpt.put("dpt", 0L);
        userDpt.put("dptName", null);
        String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
        QFilter idFilter = new QFilter("id", "=", creatorId);
        // The query selects entry fields, so one user can yield several rows. The loop returns the
        // first row whose ispartjob is false. Example: rows part-time D1, main D2, main D3 give
        // D2.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_user", selectField, new QFilter[]{idFilter}, "");
        if (collection.isEmpty()) {
            return userDpt;
        }
        for (DynamicObject userObj : collection) {
            boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
            if (!ispartjob) {
                userDpt.put("dpt", userObj.get("entryentity.dpt"));
                userDpt.put("dptName", userObj.getString("entryentity.dpt.name"));
                return userDpt;
            }
        }
        return userDpt;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Both keys open the same bos_user list with filters shown; only the callback action id
        // differs, and that id decides which user field is filled.
        if ("changeapplier".equals(key)) {
            ListShowParameter show = ShowFormHelper.createShowListForm("bos_user", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            show.setCloseCallBack(new CloseCallBack(this, "changeouteruser"));
            this.getView().showForm(show);
        }
        if ("changeapplierin".equals(key)) {
            ListShowParameter show = ShowFormHelper.createShowListForm("bos_user", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            show.setCloseCallBack(new CloseCallBack(this, "changeouteruserin"));
            this.getView().showForm(show);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only faconfirm with unsaved changes triggers this. The whole data entity, with its entry
        // rows, is saved through the operation service as fa_dispatch_in before confirm runs.
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("faconfirm".equals(type) && getModel().getDataChanged()) { // 数据有变动时确认前需要先保存调入单
            DynamicObject dispatchInDy = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
            OperationResult result = OperationServiceHelper.executeOperate("save", "fa_dispatch_in", new DynamicObject[]{dispatchInDy}, null);
            // On failure, the message joins a fixed prefix, the result message and every error or
            // validation message in order. Throwing KDBizException stops the confirm operation.
            if (!result.isSuccess()) {
                List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
                result.getAllErrorInfo();
                StringBuilder errorInfo = new StringBuilder();
                if (!CollectionUtils.isEmpty(allError)) {
                    for (IOperateInfo in : allError) {
                        errorInfo.append(in.getMessage());
                    }
                }
                String msg = new LocaleString(
                        String.format("%s%s%s", ResManager.loadKDString("保存调入单失败。", "FaDispatchBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), result.getMessage(), errorInfo.toString())
                ).toString();
                throw new KDBizException(msg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action ids are compared ignoring case. A null return, such as a closed list, leaves the
        // field as it was. Only the first selected row is used.
        String callBack = closedCallBackEvent.getActionId();
        IDataModel dataModel = this.getModel();
        if ("changeouteruser".equalsIgnoreCase(callBack)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                // Setting the user raises propertyChanged, which ends with setUserName and so
                // updates the label.
                dataModel.setValue("outuser", selectedRows.get(0).getPrimaryKeyValue());
            }
        }
        if ("changeouteruserin".equalsIgnoreCase(callBack)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                dataModel.setValue("inuser", selectedRows.get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * 设置单据状态
     */
    private void setBillStatus() {
        // The status check runs only when the entity has a billstatus property. A value of "D"
        // switches the view to audit status, and any other value leaves the view's status
        // unchanged.
        IDataEntityProperty property = this.getModel().getProperty("billstatus");
        if (property != null) {
            String value = (String) this.getModel().getValue("billstatus");
            if ("D".equals(value)) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        String propertyName = e.getProperty().getName();
        // Each changed entry row is handled on its own. A card fills measurement from the card's
        // unit and dispatchqty from its assetamount, while clearing the card clears both.
        if ("realcard".equals(propertyName)) {
            ChangeData[] changeDatas = e.getChangeSet();
            for (ChangeData changeData : changeDatas) {
                int changeRowIndex = changeData.getRowIndex();
                DynamicObject card = changeData.getDataEntity().getDynamicObject("realcard");
                if (card != null) {
                    Date date = (Date) dataModel.getValue("dispatchdate");
                    // org_id is read as the raw id of the out accounting org and unboxed to long.
                    long orgId = (Long) dataModel.getValue("org_id");
                    Set<Long> cardIds = new HashSet<>(1);
                    cardIds.add(card.getLong("id"));

                    // 校验实物卡片业务状态
                    String msg = FaUtils.checkRealCardBizStatus(cardIds);
                    // A non-empty status message clears the row's values, shows the message and
                    // returns, so any later changed rows are not processed.
                    if (!msg.isEmpty()) {
                        dataModel.setValue("measurement", null, changeRowIndex);
                        dataModel.setValue("dispatchqty", null, changeRowIndex);
                        this.getView().showErrorNotification(msg);
                        return;
                    }

                    // The card must be in the set returned for the dispatch date and out org. If
                    // it is not, the row is deleted, a blank row is created in its place, and an
                    // error is shown.
                    Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
                    if (!existCards.containsAll(cardIds)) {
                        this.getModel().deleteEntryRow("dispatchentry", changeRowIndex);
                        this.getModel().batchCreateNewEntryRow("dispatchentry", 1);
                        FaUtils.showErrorRealCardMsg(1, null, card, this.getView());
                        return;
                    }

                    dataModel.setValue("measurement", card.getDynamicObject("unit").get("id"), changeRowIndex);
                    dataModel.setValue("dispatchqty", card.get("assetamount"), changeRowIndex);
                } else {
                    dataModel.setValue("measurement", null, changeRowIndex);
                    dataModel.setValue("dispatchqty", null, changeRowIndex);
                }
            }
        }
        // Changing either asset unit re-derives its accounting org. Setting org or inorg there
        // raises another property change that reaches the org branch below.
        if ("assetunit".equals(propertyName)) {
            setOrgByAssetUnit(true);
        }
        if ("inassetunit".equals(propertyName)) {
            setOrgByAssetUnit(false);
        }

        // 调出组织与调入组织不同时，显示调拨类型和评估结果
        if ("org".equals(propertyName) || "inorg".equals(propertyName)) {
            dataModel.setValue("dispatchtype", DispatchtypeEnum.A.name());
            DynamicObjectCollection entries = dataModel.getEntryEntity("dispatchentry");
            for (int i = 0; i < entries.size(); i++) {
                dataModel.setValue("evaluate", BigDecimal.ZERO, i);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"evaluate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"dispatchtype"});

            DynamicObject org = (DynamicObject) dataModel.getValue("org");
            DynamicObject inorg = (DynamicObject) dataModel.getValue("inorg");
            if (org == null || org.getLong("id") == 0L) {
                return;
            }

            if (inorg == null || inorg.getLong("id") == 0L) {
                return;
            }

            long orgId = org.getLong("id");
            long inorgId = inorg.getLong("id");

            if (orgId != inorgId) {
                // 调出调入组织不同,显示评估结果栏
                this.getView().setVisible(Boolean.TRUE, new String[]{"dispatchtype"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"evaluate"});
            }
        }
        // Labels are refreshed after every property change, including those raised by the setValue
        // calls above.
        this.setUserName();
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // For each imported bill row, measurement (as a unit number map) and dispatchqty are
        // filled from a fa_card_real_base record. A card given by id is loaded by id. A card given
        // only by number needs a header org, and is matched by org id if present, otherwise by org
        // number, plus card number and isbak "0". With no match the row is left as it was, and
        // with several matches the first is used.
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        sourceDataList.stream().forEach((v) -> {
            List<Map<String, Object>> entry = (List<Map<String, Object>>) v.get("dispatchentry");
            Object org = v.get("org");
            entry.stream().forEach((c) -> {
                Object realcard = c.get("realcard");
                if (realcard != null) {
                    Object num = ((Map) realcard).get("number");
                    Object id = ((Map) realcard).get("id");
                    if (id != null) {
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real_base", "assetamount,unit.number", new QFilter[]{new QFilter("id", "=", id)});
                        if (cards.length > 0) {
                            Map<String, Object> mea = new HashMap<>(1);
                            DynamicObject card = cards[0];
                            mea.put("number", card.get("unit.number"));
                            c.put("measurement", mea);
                            c.put("dispatchqty", card.get("assetamount"));
                        }
                    } else {
                        if (num != null && org != null) {
                            Object orgnum = ((Map) org).get("number");
                            Object orgid = ((Map) org).get("id");
                            QFilter filterorg = orgid != null ? new QFilter("org.id", "=", orgid) : new QFilter("org.number", "=", orgnum);
                            QFilter filter = new QFilter("number", "=", num);
                            QFilter qFilter = new QFilter("isbak", "=", "0");
                            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real_base", "assetamount,unit.number", new QFilter[]{filterorg, filter, qFilter});
                            if (cards.length > 0) {
                                Map<String, Object> mea = new HashMap<>(1);
                                DynamicObject card = cards[0];
                                mea.put("number", card.get("unit.number"));
                                c.put("measurement", mea);
                                c.put("dispatchqty", card.get("assetamount"));
                            }
                        }
                    }
                }
            });
        });
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Card numbers are turned into ids before the superclass handles the imported data.
        importNumberToId(e);
        super.beforeImportData(e);
    }

    /**
     * 根据分录中实物卡片的number查询其id，并按id写回导入数据
     *
     * @param e 导入事件参数
     */
    private void importNumberToId(BeforeImportDataEventArgs e) {
        // All card numbers are gathered first, so fa_card_real is queried once for the whole bill
        // rather than once per row.
        Map<String, Object> sourceDataMap = e.getSourceData();

        // 获取导入数据集合
        JSONObject sourceData = new JSONObject(sourceDataMap);

        // 获取资产组织number
        String assetUnitNumber = sourceData.getJSONObject("assetunit").getString("number");
        // 获取调出核算组织number
        String orgNumber = sourceData.getJSONObject("org").getString("number");
        // 获取分录集合
        JSONArray entry = sourceData.getJSONArray("dispatchentry");

        // 获取实物卡片编号集合
        Set<String> numberSet = new HashSet<>(entry.size());
        // 遍历集合
        for(Object row : entry){
            // 获取实物卡片
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");
            numberSet.add(realCardNum);
        }

        // 存放number与id对应关系
        Map<String, Long> numAndIdMap = new HashMap<>(numberSet.size());
        // 查询字段
        String selectFields = String.join(", ", "id", "number");
        // 查询条件
        QFilter[] filters = {
                new QFilter("number", "in", numberSet),
                new QFilter("id", "=", "masterid", true),
                new QFilter(Fa.dot(new String[]{"assetunit", "number"}), "=", assetUnitNumber),
                new QFilter(Fa.dot(new String[]{"org", "number"}), "=", orgNumber),
                new QFilter("bizstatus", "=", "READY"),
                new QFilter("billstatus", "=", "C")
        };

        // query 列表查询
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        for(DynamicObject realCard : realCards){
            String number = realCard.getString("number");
            long id = realCard.getLong("id");
            // Duplicate numbers in the rows collapse in the set. If the query returns two cards
            // with one number, the later one overwrites the earlier in the map.
            numAndIdMap.put(number, id);
        }

        // 遍历
        for(Object row : entry){
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            // 按id导入实物卡片
            realCard.put("importprop", "id");
            // 赋值实物卡片id
            realCard.put("id", numAndIdMap.get(realCardNum));
        }

    }

    /**
     * Enables the title panel first, and each failure path disables it again. A null unit clears
     * the matching org. Otherwise the unit must map to exactly one org through getFromOrgs, and
     * zero or several matches clear the unit and show an error. Only the out side also requires
     * that org in the permitted list. Example: a unit mapping to [7] with permitted [5, 7] sets
     * org 7, while permitted [5] clears the unit.
     */
    private void setOrgByAssetUnit(boolean isOutOrg) {

        setButtonEnable(true);

        DynamicObject assetUnit;
        if (isOutOrg) {
            assetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        } else {
            assetUnit = (DynamicObject) this.getModel().getValue("inassetunit");
        }

        if (assetUnit == null) {
            //资产组织为空，清空核算组织
            if (isOutOrg) {
                this.getModel().setValue("org", null);
            } else {
                this.getModel().setValue("inorg", null);
            }
            return;
        }

        long assetUnitId = assetUnit.getLong("id");
        String assetUnitName = assetUnit.getLocaleString("name").toString();
        //可能是个集合
        List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetUnitId, "10", true);
        if (fromOrgList != null && fromOrgList.size() == 1) {
            Long fromOrg = fromOrgList.get(0);

            // 转出核算组织须是有权限且已启用账簿的组织
            List<Long> orgList = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_dispatch", "47156aff000000ac");
            if (isOutOrg && !orgList.contains(fromOrg)) {
                // Clearing the unit re-enters this method through propertyChanged, which
                // re-enables the panel. That is why the disable call comes after the clear.
                this.getModel().setValue("assetunit", null);
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("没有资产组织【%s】对应核算组织的权限或核算组织没有账簿。", "FaDispatchBillEditPlugin_1", "fi-fa-formplugin", new Object[0]), assetUnitName));
                this.setButtonEnable(false);
            } else {
                if (isOutOrg) {
                    this.getModel().setValue("org", fromOrg);
                } else {
                    this.getModel().setValue("inorg", fromOrg);
                }
            }
        } else {
            if (isOutOrg) {
                this.getModel().setValue("assetunit", null);
            } else {
                this.getModel().setValue("inassetunit", null);
            }
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("资产组织【%s】无法找到对应的核算组织。",
                            "FaDispatchBillEditPlugin_2", "fi-fa-formplugin", new Object[0]), assetUnitName));
            this.setButtonEnable(false);
        }
    }

    private void setButtonEnable(boolean enable) {
        // The whole titlepanelflex container is toggled, so every control inside it is enabled or
        // disabled together.
        this.getView().setEnable(enable, new String[]{"titlepanelflex"});
    }


    /**
     * 转出资产组织F7：按权限过滤并排除转入资产组织
     *
     * @param evt F7选择事件
     */
    private void beforeOutAssetUnitF7Select(BeforeF7SelectEvent evt) {
        // The out lookup offers the permitted asset units minus the current in unit.
        List<Long> permissionOrgIds = FaPermissionUtils.getAllPermissionAssetUnitsV2(this.getView().getPageId(), "fa_dispatch",
                "47156aff000000ac");
        DynamicObject inAssetUnit = (DynamicObject) this.getModel().getValue("inassetunit");
        if (inAssetUnit != null) {
            long inAssetUnitId = inAssetUnit.getLong("id");
            // Long.valueOf makes remove drop the matching id value. A primitive argument would
            // call remove by index instead.
            permissionOrgIds.remove(Long.valueOf(inAssetUnitId));
        }
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        //根据资产组织权限过滤
        qFilters.add(new QFilter("id", "in", permissionOrgIds));
    }

    private void beforeInAssetUnitF7Select(BeforeF7SelectEvent evt) {
        // The in lookup takes every org in view "09" with no permission filter, narrows them to
        // leaf orgs through getLeafOrgs, then drops the out unit.
        List<Long> allAssetOrgId = OrgUnitServiceHelper.getAllOrgByViewNumber("09", false);
        List<Long> allLeafOrgId = FaPermissionUtils.getLeafOrgs(allAssetOrgId, "09");
        DynamicObject outAssetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        if (outAssetUnit != null) {
            long outAssetUnitId = outAssetUnit.getLong("id");
            allLeafOrgId.remove(Long.valueOf(outAssetUnitId));
        }
        //仅可选择末级资产组织，且排除转出资产组织
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in", allLeafOrgId));
    }

    /**
     * After faconfirm, each entry with an in cost center gets that center's id copied into
     * incostcentrer_id on the in-memory entity. Rows without one are left unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 确认
        if ("faconfirm".equals(operateKey) ) {
            // 将转入成本中心id回写到分录的incostcentrer_id字段
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection dispatchEntry = dataEntity.getDynamicObjectCollection("dispatchentry");
            for (DynamicObject entry : dispatchEntry) {
                DynamicObject inCostCenter = entry.getDynamicObject("incostcentrer");
                if (inCostCenter != null) {
                    long inCostCenterId = entry.getDynamicObject("incostcentrer").getLong("id");
                    entry.set("incostcentrer_id", Long.valueOf(inCostCenterId));
                }
            }
        }
    }
}
