/*
 * Backs the edit form of a bill that restarts real asset cards removed by clearance bills, filling
 * its "restartentity" grid from clearance detail records. Choosing an org is limited to permitted
 * orgs. Clicking "add_row" opens a modal list of clearance details filtered by org, main-book
 * depreciation usage, the year of the restart date and entry status. The selected rows come back
 * through the close callback, are widened to every detail of the same card in the same clearance
 * bill, and are written as new grid rows. Deleting a grid row also deletes every other row with
 * the same card and clearance bill; the page cache carries those keys between the before-delete
 * and after-delete events.
 */
package kd.fi.fa.formplugin.restartrealbill;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.FaBillBaseFormPlugin;

public class FaRestartRealBillEditPlugin extends FaBillBaseFormPlugin {

    /**
     * Route to the "fa" database, used only by the raw SQL in getClearDetailBaseDynObjCollection.
     */
    private static final DBRoute faRoute = DBRoute.of("fa");

    /**
     * Ties the clearance list opened by showClearDetailListF7 to the branch in closedCallBack that
     * reads its selection.
     */
    private static final String ACTION_ID = "call_back_clear";
    /**
     * Page cache key holding the JSON set of "realcardId_clearbillId" keys, written in
     * beforeDeleteRow and read once in afterDeleteRow.
     */
    private static final String REMOVE_REAL_CARD_ID_SET_CACHE_KEY = "removeRealCardIdCacheSet";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit orgBaseDataEdit = this.getControl("org");
        // Org lookups are narrowed by orgF7Select before the list opens.
        orgBaseDataEdit.addBeforeF7SelectListener(this::orgF7Select);
        // 增行按钮事件
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setRestartEntityVisible();
    }


    /**
     * Shows or hides the "entitydepreuse" column from the org's asset books: no org leaves it as
     * is; exactly one book hides it only if that book is the main book; zero or several books show
     * it.
     */
    private void setRestartEntityVisible() {
        Object org = getModel().getValue("org");
        if (Objects.isNull(org)){
            return;
        }
        // The org's primary key is cast directly to Long.
        long orgId = (Long) ((DynamicObject) org).getPkValue();
        DynamicObjectCollection assetbooks = FaBizUtils.getAllBookByOrg(orgId);
        // 更新entitydepreuse的可见性
        if (assetbooks.size() == 1){
            DynamicObject dynamicObject = assetbooks.get(0);
            // 仅存在主账簿时隐藏该字段
            if (dynamicObject.getBoolean("ismainbook")){
                this.getView().setVisible(Boolean.FALSE, "entitydepreuse");
            }
        }else {
            this.getView().setVisible(Boolean.TRUE,"entitydepreuse");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Refreshes the entry grid after any form operation so rows changed by the operation are
        // redrawn.
        this.getView().updateView("restartentity");
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        setDataRange();
    }

    /**
     * Passes true as the last argument only when the form was opened in ADDNEW status.
     */
    private void setDataRange() {
        // 设置记账日期
        FaBizUtils.setDate(this.getView(), "restartdate", (DateEdit) this.getControl("restartdate"), Boolean.FALSE, this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
    }

    /**
     * Records the key of each deleted row before the rows are gone, because afterDeleteRow can no
     * longer read their values. For example, card 1001 in clearance bill 2002 gives "1001_2002";
     * rows without a real card are skipped.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        Set<String> realCardIds = new HashSet<>();
        // 获取被删除的真实卡片 id
        int[] rows = e.getRowIndexs();
        IDataModel model = this.getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
            DynamicObject clearBill = (DynamicObject) model.getValue("clearbillid",i);
            if (Objects.nonNull(realCard)) {
                realCardIds.add(realCard.getPkValue().toString() + "_" + clearBill.getPkValue());
            }
        }
        // Page cache stores only strings, so the key set is serialized to JSON; each delete
        // overwrites the previous value.
        String pkStr = SerializationUtils.toJsonString(realCardIds);
        this.getPageCache().put(REMOVE_REAL_CARD_ID_SET_CACHE_KEY, pkStr);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("restartentity")) {
            // Nothing was cached, for example when the deleted rows had no real card, so no extra
            // rows are removed.
            if (Objects.isNull(this.getPageCache().get(REMOVE_REAL_CARD_ID_SET_CACHE_KEY))){
                return;
            }
            // The JSON comes back as an untyped set, so each element is converted to String to
            // match the keys built by getPK.
            Set<Object> realCardIds = (Set<Object>) SerializationUtils.fromJsonString(this.getPageCache().get(REMOVE_REAL_CARD_ID_SET_CACHE_KEY),Set.class);
            Set<String> removeRealCardIdSet = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
            // Cleared before the sweep so a later delete never reuses these keys.
            this.getPageCache().remove(REMOVE_REAL_CARD_ID_SET_CACHE_KEY);
            removeOldRows(removeRealCardIdSet);
        }
    }

    /**
     * Removes every remaining grid row whose "realcard_clearbill" key is in the set, so all
     * details of one card in one clearance bill leave together. The deletions run inside
     * beginInit/endInit, and the grid is redrawn once at the end.
     */
    private void removeOldRows(Set<String> removeRealCardIdSet) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("restartentity");
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            Object pk = getPK(i);
            if (Objects.isNull(pk)){
                continue;
            }
            if (removeRealCardIdSet.contains(pk.toString())) {
                model.deleteEntryRow("restartentity", i);
                // 删除一行, 待删除行数少一行
                i--;
                rowCount--;
            }
        }
        model.endInit();
        this.getView().updateView("restartentity");
    }

    /**
     * Builds the same "realcardId_clearbillId" key as beforeDeleteRow; returns null unless both
     * the card and the clearance bill are set on the row, and such rows are never removed by
     * removeOldRows.
     */
    private Object getPK(int index) {
        IDataModel model = this.getModel();
        Object pk = null;
        Object value = model.getValue("realcard", index);
        Object clearBill = model.getValue("clearbillid",index);
        if (value instanceof DynamicObject && clearBill instanceof DynamicObject) {
            pk = ((DynamicObject) value).getPkValue().toString() + "_" + ((DynamicObject) clearBill).getPkValue().toString();
        }
        return pk;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击子表增行按钮
        if ("add_row".equals(evt.getItemKey())) {
            showClearDetailListF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // Only the clearance list's callback is handled here; a null or empty selection adds
        // nothing.
        if (ACTION_ID.equals(evt.getActionId())) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            if (returnDataList.size() == 0) {
                return;
            }
            // Selected primary keys are used as clearance detail entry ids (entrysid) in the later
            // queries.
            Set<Long> clearPKSet = getReturnClearPKSet(returnDataList);
            DynamicObjectCollection selectedClearDetailBaseDynObjCollection = getClearDetailBaseDynObjCollection(clearPKSet);
            setValues(selectedClearDetailBaseDynObjCollection);
        }
    }

    /**
     * 统计真实卡片次数并计算差异天数
     */
    private void setMapData(Date reStartDate, DynamicObjectCollection clearDetailBaseDynObjCollection
            , Map<Long, Integer> clearDetailBaseRealCard2CountMap
            , Map<Long, Integer> realCardId2DiffDaysMap) {
        for (DynamicObject clearDetailBaseDynObj : clearDetailBaseDynObjCollection) {
            long clearDetailBaseRealCardId = clearDetailBaseDynObj.getLong("realcard");
            Integer clearDetailBaseRealCardCount = clearDetailBaseRealCard2CountMap.get(clearDetailBaseRealCardId);
            if (Objects.isNull(clearDetailBaseRealCardCount)) {
                clearDetailBaseRealCardCount = 1;
            } else {
                clearDetailBaseRealCardCount++;
            }
            clearDetailBaseRealCard2CountMap.put(clearDetailBaseRealCardId, clearDetailBaseRealCardCount);

            Date clearDate = clearDetailBaseDynObj.getDate("clearbill.cleardate");
            int diffDays = getDiffDays(clearDate,reStartDate);
            // 获得差异天数
            Integer integer = realCardId2DiffDaysMap.get(clearDetailBaseRealCardId);
            if (Objects.isNull(integer)) {
                realCardId2DiffDaysMap.put(clearDetailBaseRealCardId, diffDays);
            }else {
                // 若已有差异天数大于当前差异天数则更新, 保留最小值
                if (integer > diffDays) {
                    realCardId2DiffDaysMap.put(clearDetailBaseRealCardId,diffDays);
                }
            }
        }
    }

    /**
     * 获得差异天数
     */
    private int getDiffDays(Date beginDate,Date endDate) {
        long diffDays = (endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);
        return Math.abs((int)diffDays + 1);
    }


    /**
     * Writes one new grid row per clearance detail record, with index counting rows in the setter
     * from zero. The setter starts with no field names, and the rows are created in a single batch
     * inside beginInit/endInit, then the grid is redrawn.
     */
    private void setValues(DynamicObjectCollection selectedClearDetailBaseDynObjCollection) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        int index = 0;

        for (DynamicObject selected : selectedClearDetailBaseDynObjCollection) {
            setter.set("entitydepreuse", selected.getLong("depreuse"), index);
            setter.set("clearbillid", selected.getLong("clearbill"), index);
            setter.set("clearbilldetailid", selected.getLong("entrysid"), index);
            setter.set("realcard", selected.getLong("realcard"), index);
            setter.set("restassetvalue", selected.getBigDecimal("assetvalue"), index);
            setter.set("restaddupdepre", selected.getBigDecimal("addupdepre"), index);
            setter.set("restdecval", selected.getBigDecimal("decval"), index);
            setter.set("restpreresidualval", selected.getBigDecimal("preresidualval"), index);
            setter.set("restarttype", selected.getString("isclearall"), index);
            setter.set("basecurrency",selected.getLong("basecurrency"),index);
            setter.set("measureunit",selected.getLong("measureunit"),index);
            setter.set("assetqty",selected.getLong("assetqty"),index);
            BigDecimal assetQty = selected.getBigDecimal("assetqty");
            // Clear quantity rule: with asset quantity 1, a full clear ("1") gives 1 and a partial
            // clear gives 0; any other quantity copies the record's clear quantity. A null
            // quantity leaves the field unset.
            if (Objects.nonNull(assetQty)) {
                if (assetQty.compareTo(BigDecimal.ONE) == 0) {
                    if ("1".equals(selected.getString("isclearall"))) {
                        setter.set("restclearqty",BigDecimal.ONE, index);
                    }else {
                        setter.set("restclearqty",BigDecimal.ZERO, index);
                    }
                }else {
                    setter.set("restclearqty", selected.getBigDecimal("clearqty"),index);
                }
            }
            String isClearAll = selected.getString("isclearall");
            // The clearance period is filled only for full clears.
            if ("1".equals(isClearAll)) {
                Long clearPeriodId = selected.getLong("clearbill.clearperiod");
                setter.set("clearallperiod",clearPeriodId,index);
            }
            index++;
        }

        model.batchCreateNewEntryRow("restartentity", setter);
        model.endInit();
        this.getView().updateView("restartentity");
    }

    /**
     * Widens the selection to sibling details, then loads the base data for the whole set. The
     * self-join returns every entry of the same clearance bill (fid) with the same real card as
     * any selected entry. Example: selecting entry 11 of bill 500 for card 7, where bill 500 also
     * has entry 12 for card 7 and entry 13 for card 8, yields {11, 12}. The SQL results are added
     * to the caller's set in place.
     */
    private DynamicObjectCollection getClearDetailBaseDynObjCollection(Set<Long> clearPKSet) {

        String selectFields = Fa.comma("entrysid", "clearqty", "assetvalue", "addupdepre",
                "decval", "preresidualval", "isclearall",
                "realcard", "realcard.masterid", "realcard.number",
                "clearbill.clearsource", "clearbill.billno",
                "clearbill", "depreuse", "clearbill.cleardate",
                "clearbill.clearperiod", "bizdate", "basecurrency", "measureunit", "assetqty");

        // 查询同一清理单中相同真实卡片的明细记录
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT A.fentrysid FROM T_FA_CLRBILLENTRY_D A",new Object[0]);
        sqlBuilder.append(" INNER JOIN (",new Object[0]);
        sqlBuilder.append("   SELECT fid, frealcardid",new Object[0]);
        sqlBuilder.append("   FROM T_FA_CLRBILLENTRY_D",new Object[0]);
        sqlBuilder.appendIn("   WHERE fentrysid",clearPKSet.toArray());
        sqlBuilder.append(") B",new Object[0]);
        sqlBuilder.append(" ON A.fid = B.fid",new Object[0]);
        sqlBuilder.append(" WHERE A.frealcardid = B.frealcardid",new Object[0]);

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), faRoute, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long fEntrySid = Long.parseLong(row.get("fentrysid").toString());
                // 将查重得到的结果加入到 容器中一起查出
                clearPKSet.add(fEntrySid);
            }
        }

        // Dotted fields such as "clearbill.cleardate" read values from the referenced clearance
        // bill in the same query.
        return QueryServiceHelper.query("fa_cleardetail_base", selectFields, new QFilter[]{new QFilter("entrysid", "in", clearPKSet)});
    }

    private Set<Long> getReturnClearPKSet(ListSelectedRowCollection listSelectedRows) {
        Set<Long> clearIds = new HashSet<>();
        for (ListSelectedRow row : listSelectedRows) {
            // Primary keys are read through toString and parsed, so any numeric key type becomes a
            // Long.
            clearIds.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }
        return clearIds;
    }

    private void showClearDetailListF7() {
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_clear_basedata", true);
        para.setCloseCallBack(new CloseCallBack(this,ACTION_ID));
        List<QFilter> selectFilterList = getSelectFilter();
        // An empty list means getSelectFilter already showed a tip, so no list opens.
        if (CollectionUtils.isEmpty(selectFilterList)) {
            // 记账日期为空时不打开, 避免看到所有生效数据
            return;
        }
        para.getListFilterParameter().getQFilters().addAll(selectFilterList);
        para.setHasRight(Boolean.TRUE);
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    /**
     * Builds the filters for the clearance list. It returns an empty list with a tip when the org
     * or restart date is missing, and throws when the org has no main book. The main-book check
     * runs before the date check.
     */
    private List<QFilter> getSelectFilter() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");    // 主组织
        if (Objects.isNull(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。","FaReStartRealBillEditPlugin_4","fi-fa-formplugin",new Object[0]));
            return Collections.emptyList();
        }
        long orgId = org.getLong("id");
        // 获取主账簿的折旧用途和期间类型
        DynamicObject mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
        if (Objects.isNull(mainAssetBookDynObj)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。","FaReStartRealBillEditPlugin_1","fi-fa-formplugin",new Object[0]),org.getString("name")));
        }
        long depUseId = mainAssetBookDynObj.getLong("depreuse");
        // Details already on this bill are collected so the list cannot offer them twice.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("restartentity");
        // 需要排除的已经使用的 restartentity 的清理明细 id
        Set<Long> needRemoveClearDetailIdSet = entryEntity.stream()
                .filter(v -> Objects.nonNull(v.get("clearbilldetailid")))
                .map(v -> v.getDynamicObject("clearbilldetailid").getLong("id"))
                .collect(Collectors.toSet());

        // 获得当前的记账日期
        Date reStartDate = (Date) this.getModel().getValue("restartdate");
        if (Objects.isNull(reStartDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写记账日期。","FaReStartRealBillEditPlugin_3","fi-fa-formplugin",new Object[0]));
            return Collections.emptyList();
        }
        // The year comes from the accounting period that contains the restart date under the main
        // book's period type, not from the calendar date.
        DynamicObject periodDynamic = FaUtils.getPeriodByDate(reStartDate, mainAssetBookDynObj.getLong("periodtype"));
        String year = periodDynamic.getString("periodyear");
        // 记账日期所在年度的第一天
        Date startDate = getYearFirstDay(year);

        // 清理明细过滤
        List<QFilter> qFilterList = new ArrayList<>(8);
        // Only clearance bills in status C whose date falls from the first day of that year
        // through the restart date are offered.
        qFilterList.add(new QFilter("clearbill.billstatus", "=", BillStatus.C));
        qFilterList.add(new QFilter("clearbill.clearsource","not in",getNotRestartClearSrc()));
        qFilterList.add(new QFilter("clearbill.org", "=", orgId));
        qFilterList.add(new QFilter("depreuse", "=", depUseId));
        qFilterList.add(new QFilter("clearbill.cleardate", ">=", startDate));
        qFilterList.add(new QFilter("clearbill.cleardate", "<=", reStartDate));
        // 明细业务状态 ready
        qFilterList.add(new QFilter("bizstatus","=", ClearBizStatus.READY));

        // The "not in" filter is added only when some details are already used.
        if (needRemoveClearDetailIdSet.size() > 0) {
            qFilterList.add(new QFilter("entrysid","not in",needRemoveClearDetailIdSet));
        }

        return qFilterList;
    }

    /**
     * 获得指定年份的第一天时间
     */
    private Date getYearFirstDay(String year) {
        Date date;
        try {
            date = DateUtil.getShortDate().parse(year + "-01-01");
        } catch (ParseException e) {
            return null;
        }
        return date;
    }


    /**
     * Clearance sources that never allow a restart, rebuilt as a new set on each call.
     */
    private Set<FaClearSourceEnum> getNotRestartClearSrc() {
        Set<FaClearSourceEnum> unDisposalClearSrc = new HashSet<>(5);
        unDisposalClearSrc.add(FaClearSourceEnum.INVENTORY_LOSS); //资产盘点损失
        unDisposalClearSrc.add(FaClearSourceEnum.DISPATCH);  //资产调拨
        unDisposalClearSrc.add(FaClearSourceEnum.LEASE_TERMINATION);  //租赁终止
        unDisposalClearSrc.add(FaClearSourceEnum.SPLIT);  //资产拆分
        unDisposalClearSrc.add(FaClearSourceEnum.MERGE);   //资产合并
        return unDisposalClearSrc;
    }

    /**
     * 组织过滤.
     */
    private void orgF7Select(BeforeF7SelectEvent evt) {
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(),
                "fa_restartrealbill", "47156aff000000ac");
        QFilter idFilter = new QFilter("id", "in", orgIds);
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(idFilter);
    }

    /**
     * Returns the main book's end date with the time stripped. It throws when the org has no main
     * book or the book has no end date.
     */
    private Date getBizDate(DynamicObject org) {
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if(Objects.nonNull(mainBook)) {
            Date endDate = (Date) mainBook.get("enddate");
            if(Objects.isNull(endDate)) {
                throw new KDBizException(ResManager.loadKDString("请设置账簿的开始期间。","FaReStartRealBillEditPlugin_0","fi-fa-formplugin",new Object[0]));
            }
            Date bizDate = DateUtil.stripTime(endDate);
            return bizDate;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。","FaReStartRealBillEditPlugin_1","fi-fa-formplugin",new Object[0]),org.getString("name")));
        }
    }

}
