/*
 * Fills the business-record section of a fixed-asset financial card form with rows from audited
 * bills that touched the card's real cards: depreciation history, depreciation adjustments, field
 * changes, clearing and restart bills, dispatches, devaluations, splits and merges. It also embeds
 * a split-setup form and offers a separate depreciation forecast. The constructor captures the
 * view, the model and the card entity. For a monthly card it also loads the period's begin and end
 * dates, which getTabBillFilter uses to cut some bill queries off at the period end. handle is the
 * entry point: it resolves every real-card id that shares the card's master id, runs each fill
 * method in turn, and collapses the section when four of the entries are empty.
 * fillDepreForcastTab is public and is not called from handle.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

public class BusinessRecordSectionHandler {

    private final IFormView view;
    private final IDataModel model;
    /**
     * Data entity of the form, captured once. Most fill methods add rows straight to its entry
     * collections. The restart rows in fillClearBillTab are the exception: they are created
     * through model.createNewEntryRow and model.setValue.
     */
    private final DynamicObject card;
    /**
     * True only when the model's entity is fa_moncard_fin; it makes getTabBillFilter and
     * getMonFilter add a date cut-off.
     */
    private boolean monCard = false;
    /**
     * For a monthly card, the period row reloaded with begindate and enddate. It stays null
     * otherwise, so it is read only behind a monCard check.
     */
    private DynamicObject monPeriod = null;
    /**
     * Owning bill plugin, used only in handle to reach the flex_bissinessrecord container control.
     */
    private AbstractBillPlugIn plugin = null;
    /**
     * Pattern used to turn dates into text for the change and clear entries, whose date columns
     * hold strings.
     */
    private static final String DF = "yyyy-MM-dd";

    /**
     * Algo key passed to every QueryServiceHelper.queryDataSet call in this class.
     */
    private static final String ALGO = "kd.fi.fa.formplugin.BusinessRecordSectionHandler";
    private static final Log logger = LogFactory.getLog(BusinessRecordSectionHandler.class);

    /**
     * Field keys of the forecast entry. fillDepreForcastTab and fillDepreTabForcast write them
     * through a TableValueSetter, not through model.setValue.
     */
    private static final String DEPREFORECAST_ENTRY = "depreforecast_entry";
    private static final String DEPREFORECASTPERIOD = "depreforecastperiod";
    private static final String DEPREFORECASTMOUNT = "depreforecastmount";

    private static final String MONTHADDIDEPREAMOUNT1 = "monthaddidepreamount1";
    private static final String DEPREFORECASTRATE = "depreforecastrate";
    private static final String YEARDPPREFORCAST = "yeardppreforcast";
    private static final String TOTALDEPREFORECASTMOUNT = "totaldepreforecastmount";

    /**
     * Entry that fillSplitOrMergeTab fills from the union of split and merge datasets.
     */
    private static final String SPLIT_MERGE_ENTRY = "split_merge_entry";

    // 从合并单查询合并入卡片需要的字段
    private static final String IN_SELECT_MERGE_FIELDS = Fa.join(",", new String[]{"id", "billno", "type", "remark",
            "mergedate", "inentryentity.inoriginalval", "inentryentity.inaccumdepre", "inentryentity.indepredamount",
            "inentryentity.indecval"});

    // 从合并单查询合并出卡片需要的字段
    private static final String OUT_SELECT_MERGE_FIELDS = Fa.join(",", new String[]{"id", "billno", "type", "remark"
            , "mergedate", "inentryentity.outentryentity.outoriginalval", "inentryentity.outentryentity.outaccumdepre",
            "inentryentity.outentryentity.outdecval"});

    // 合并入卡片
    private static final String SM_IN_SELECT_MERGE_FIELDS = Fa.join(",", new String[]{"id", "billno", "type", "remark"
            , "mergedate bizdate", "inentryentity.inoriginalval originalvalchg", "inentryentity.inaccumdepre accumdeprechg",
            "inentryentity.indecval decvalchg"});

    // 合并出卡片
    private static final String SM_OUT_SELECT_MERGE_FIELDS = Fa.join(",", new String[]{"id", "billno", "type", "remark"
            , "mergedate bizdate", "inentryentity.outentryentity.outoriginalval originalvalchg", "inentryentity.outentryentity.outaccumdepre accumdeprechg",
            "inentryentity.outentryentity.outdecval decvalchg"});

    //从资产分拆单据查询需要的字段
    private static final String SM_OUT_SELECT_SPLIT_FIELDS = Fa.join(",", new String[]{"id", "billno", "biztype type",
            "remark", "splitdate bizdate", "assetsplitentry.subassetsplitentry.aft_monthorigvalchg originalvalchg",
            "assetsplitentry.subassetsplitentry.aft_monthaccumdeprechg accumdeprechg",
            "assetsplitentry.subassetsplitentry.aft_monthdeprechg decvalchg"});

    /**
     * The parent is kept only to look up controls later; all data access goes through the view's
     * model.
     */
    public BusinessRecordSectionHandler(AbstractBillPlugIn parent, IFormView view) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = parent;
        this.card = this.model.getDataEntity();
        // Only the monthly-card entity turns on the date cut-off. Such a card must have monperiod
        // set, because its primary key is read straight away.
        if ("fa_moncard_fin".equals(this.model.getDataEntityType().getName())) {
            monCard = true;
            monPeriod = model.getDataEntity().getDynamicObject("monperiod");
            // Replaces the monperiod reference with a fresh bd_period row carrying begindate and
            // enddate, since getTabBillFilter reads enddate from it.
            monPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne("begindate,enddate", monPeriod.getPkValue());
        }
    }

    /**
     * Entry point that fills every business-record entry for the current card; meant to be called
     * once the form data is loaded.
     */
    public void handle() {
        // Any status other than audited (C) only shows the split-setup form, with null real-card
        // ids and zero for the card, depreuse and org ids, and then stops. No entry is filled in
        // that case.
        if (!BillStatus.C.name().equals(this.model.getValue("billStatus"))) {
            // 未审核时只刷新资产分拆设置页签
            fillDepreSplitSetUpTab(null, 0, 0, 0);
            return;
        }

        // Gets every real-card row with the same master id as this card's real card, so history of
        // related cards of the same asset is included. The first row's sourceflag and
        // sourceentryid are read later in fillDisptBillTab.
        DynamicObjectCollection realCardCols = QueryServiceHelper.query("fa_card_real",
                "id,sourceflag,sourceentryid", new QFilter[]{new QFilter("masterid", QCP.equals,
                        card.get("realCard.masterid"))});
        // With no real card found, no entry is filled and the section's collapse state is left as
        // it was.
        if (realCardCols == null || realCardCols.size() == 0) {
            return;
        }
        List<Long> realCards = realCardCols.stream().mapToLong(x -> x.getLong("id")).boxed().collect(Collectors.toList());
        // depreuse and org must be set on the card; their ids are read without null checks and
        // used as filters by most fill methods.
        long depreuseId = ((DynamicObject) model.getValue("depreuse")).getLong("id");

        //在页面一加载时填充业务记录录入信息
        long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
        long finCardId = model.getDataEntity().getLong("id");
        // Each fill call writes its own entry collection, so they do not depend on each other's
        // results. fillDepreTab also sets the lastdepre header fields, and fillDepreSplitSetUpTab
        // opens a form in a container instead of filling an entry.
        fillDepreTab(realCards, depreuseId);
        fillDepreAdjustTab(realCards, depreuseId);
        fillChangeBillTab(realCards, depreuseId);
        fillClearBillTab(realCards, depreuseId);
        fillDisptBillTab(realCards, realCardCols);
        fillDevalBillTab(realCards, depreuseId);
        fillDepreSplitSetUpTab(realCards, finCardId, depreuseId, orgId);
        fillAssetsplitbill(realCards);
        fillMergeBillTab(realCards, depreuseId);
        fillSplitOrMergeTab(realCards, depreuseId);

        // Collapses only when the depreciation, change, clear and dispatch entries are all empty;
        // rows in the merge, split or devaluation entries do not keep it open. For example, 0
        // depreciation rows plus 2 change rows gives 2, so the section stays expanded.
        boolean collapse = (model.getEntryRowCount("depre_entry") + model.getEntryRowCount("entrychangebill")
                + model.getEntryRowCount("entryclearbill") + model.getEntryRowCount("dispatch_entry")) == 0;
        ((Container) plugin.getControl("flex_bissinessrecord")).setCollapse(collapse);
    }

    /**
     * 填充资产合并业务记录
     *
     * @param realCards
     * @param depreuseId
     */
    private void fillMergeBillTab(List<Long> realCards, long depreuseId) {
        // Cards merged in are matched on the in-entry real-card master id, and cards merged out on
        // the nested out-entry. Both filters also require this depreuse and audited status C.
        QFilter inQfilter = new QFilter("inentryentity.inrealcardmasterid",
                QCP.in, realCards).and("inentryentity.indepreuse", QCP.equals, depreuseId).and("billstatus",
                QCP.equals, BillStatus.C);

        QFilter outQfilter = new QFilter("inentryentity.outentryentity.OUTREALCARDMASTERID", QCP.in, realCards)
                .and("inentryentity.outentryentity.outdepreuse", QCP.equals, depreuseId).and("billstatus",
                        QCP.equals, BillStatus.C);

        // Both queries sort by mergedate descending. Out-bill rows are appended first and in-bill
        // rows after them, so the entry holds two descending runs rather than one merged order.
        DataSet inMergeDataSet = QueryServiceHelper.queryDataSet(ALGO, "fa_mergebill", IN_SELECT_MERGE_FIELDS,
                inQfilter.toArray(), "mergedate desc");
        DataSet outMergeDataSet = QueryServiceHelper.queryDataSet(ALGO, "fa_mergebill", OUT_SELECT_MERGE_FIELDS,
                outQfilter.toArray(), "mergedate desc");

        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection("merge_entry");
        DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("merge_entry")).getItemType();
        // Out rows fill only the out amount fields and in rows only the in fields, so each row
        // shows one side of a merge. A bill that both takes in and gives out these cards yields
        // rows in both loops.
        for (Row row : outMergeDataSet) {
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("mergebillid", row.getLong("id"));
            cardEntry.set("merge_billno", row.getString("billno"));
            // The bill-type label is loaded through ResManager, so it follows the user's language.
            cardEntry.set("billtype", ResManager.loadKDString("资产合并", "BusinessRecordSectionHandler_0", "fi-fa-formplugin", new Object[0]));
            cardEntry.set("businesstype", row.getString("type"));
            cardEntry.set("remark", row.getString("remark"));
            cardEntry.set("mergedate", row.getDate("mergedate"));
            cardEntry.set("outoriginalval", row.getBigDecimal("inentryentity.outentryentity.outoriginalval"));
            cardEntry.set("outaccumdepre", row.getBigDecimal("inentryentity.outentryentity.outaccumdepre"));
            cardEntry.set("outdecval", row.getBigDecimal("inentryentity.outentryentity.outdecval"));
        }
        for (Row row : inMergeDataSet) {
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("mergebillid", row.getLong("id"));
            cardEntry.set("merge_billno", row.getString("billno"));
            cardEntry.set("billtype", ResManager.loadKDString("资产合并", "BusinessRecordSectionHandler_0", "fi-fa-formplugin", new Object[0]));
            cardEntry.set("businesstype", row.getString("type"));
            cardEntry.set("remark", row.getString("remark"));

            cardEntry.set("mergedate", row.getDate("mergedate"));
            cardEntry.set("inoriginalval", row.getBigDecimal("inentryentity.inoriginalval"));
            cardEntry.set("inaccumdepre", row.getBigDecimal("inentryentity.inaccumdepre"));
            // The in-entry depreciated amount (indepredamount) is shown in the inpreusingamount
            // column.
            cardEntry.set("inpreusingamount", row.getBigDecimal("inentryentity.indepredamount"));
            cardEntry.set("indecval", row.getBigDecimal("inentryentity.indecval"));
        }
    }

    /**
     * 填充合并分拆业务记录
     *
     * @param realCards
     * @param depreuseId
     */
    private void fillSplitOrMergeTab(List<Long> realCards, long depreuseId) {

        // 查询分拆
        DataSet splitDataSet = getDataSet(realCards, depreuseId, "fa_assetsplitbill", null, SM_OUT_SELECT_SPLIT_FIELDS,
                "splitdate desc");

        // 查询合并
        DataSet mergeDataSet = getDataSet(realCards, depreuseId, "fa_mergebill", SM_IN_SELECT_MERGE_FIELDS, SM_OUT_SELECT_MERGE_FIELDS,
                "mergedate desc");

        // union needs both datasets to have the same columns. The select aliases (type, bizdate,
        // originalvalchg, accumdeprechg, decvalchg) and the entityname column added in getDataSet
        // give split and merge rows one shape. The result is then sorted again by bizdate
        // descending across both kinds.
        DataSet dataSet = splitDataSet.union(mergeDataSet).orderBy(new String[]{"bizdate desc"});
        // 填充合并和分拆的数据
        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection(SPLIT_MERGE_ENTRY);
        DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty(SPLIT_MERGE_ENTRY)).getItemType();
        for (Row row : dataSet) {
            // entityname is a constant column added in getDataSet. Only fa_assetsplitbill rows are
            // labelled SPLIT; every other row is labelled MERGING.
            String billType = "fa_assetsplitbill".equals(row.getString("entityname")) ? BizStatusEnum.SPLIT.name() : BizStatusEnum.MERGING.name();
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("sm_billid", row.getLong("id"));
            cardEntry.set("sm_billno", row.getString("billno"));
            cardEntry.set("sm_billtype", billType);
            cardEntry.set("sm_bustype", row.getString("type"));
            cardEntry.set("sm_remark", row.getString("remark"));
            cardEntry.set("sm_busdate", row.getDate("bizdate"));
            cardEntry.set("sm_originalval", row.getBigDecimal("originalvalchg"));
            cardEntry.set("sm_accumdepre", row.getBigDecimal("accumdeprechg"));
            cardEntry.set("sm_decval", row.getBigDecimal("decvalchg"));
        }
    }

    /**
     * 获取合并分拆单据
     *
     * @param realCards
     * @param depreuseId
     * @param entityName
     * @param inSelectFields
     * @param outSelectFields
     * @param order
     * @return
     */
    private DataSet getDataSet(List<Long> realCards, long depreuseId, String entityName, String inSelectFields,
                               String outSelectFields, String order) {
        // Split bills are queried only on the after-split sub-entry, with outSelectFields; the
        // filter matches aft_realcard together with this depreuse and audited status.
        if ("fa_assetsplitbill".equals(entityName)) {
            QFilter outQfilter = new QFilter("assetsplitentry.subassetsplitentry.aft_realcard", QCP.in,
                    realCards).and("assetsplitentry.subassetsplitentry.aft_depreuse", QCP.equals, depreuseId).and(
                    "billstatus", QCP.equals, BillStatus.C);
            DataSet outDataSet = QueryServiceHelper.queryDataSet(ALGO, entityName, outSelectFields,
                    outQfilter.toArray(), order);
            // addField with a quoted literal adds a constant column naming the source entity, so
            // rows can still be told apart after the caller's union.
            return outDataSet.addField("'" + entityName + "'", "entityname");
        } else {
            QFilter inQfilter = new QFilter("inentryentity.inrealcardmasterid", QCP.in, realCards)
                    .and("inentryentity.indepreuse", QCP.equals, depreuseId).and("billstatus", QCP.equals,
                            BillStatus.C);
            QFilter outQfilter = new QFilter("inentryentity.outentryentity.OUTREALCARDMASTERID", QCP.in,
                    realCards).and("inentryentity.outentryentity.outdepreuse", QCP.equals, depreuseId).and(
                    "billstatus", QCP.equals, BillStatus.C);
            DataSet inDataSet = QueryServiceHelper.queryDataSet(ALGO, entityName, inSelectFields, inQfilter.toArray(),
                    order);
            DataSet outDataSet = QueryServiceHelper.queryDataSet(ALGO, entityName, outSelectFields, outQfilter.toArray(),
                    order);
            // For merge bills, the rows where these cards went in and the rows where they came out
            // are unioned and sorted by bizdate. The caller sorts again after adding the split
            // rows.
            DataSet resultDataSet = inDataSet.union(outDataSet).orderBy(new String[]{"bizdate desc"});
            return resultDataSet.addField("'" + entityName + "'", "entityname");
        }
    }

    /**
     * 填充折旧调整单
     *
     * @param realCards
     * @param depreuseId
     */
    private void fillDepreAdjustTab(List<Long> realCards, long depreuseId) {
        // The period name is read later through the loaded period reference, so only the period
        // field itself is selected here.
        String selectFields = "id, billno,period,entryentity.realcard,entryentity.bfrdepreamount,entryentity.aftdepreamount";
        // 根据实物卡片获取被历史折旧调整过的折旧调整单;期间倒序排序;
        QFilter[] filters = new QFilter[]{new QFilter("entryentity.realcard", QCP.in, realCards),
                new QFilter("billstatus", QCP.equals, BillStatus.C.name()), new QFilter("depreuse", QCP.equals, depreuseId),
        };
        // Whole bills are loaded sorted by period descending. A bill's entries may cover other
        // cards, so each entry is filtered again by realcard below.
        DynamicObject[] depreadjustBills = BusinessDataServiceHelper.load("fa_depreadjustbill", selectFields, filters,
                "period desc");

        if (depreadjustBills == null || depreadjustBills.length < 1)
            return;
        DynamicObjectCollection depreAdjustEntryCol = card.getDynamicObjectCollection("depreadjustentry");
        for (DynamicObject depreadjustBill : depreadjustBills) {
            DynamicObjectCollection depreAdjustBillEntrys = depreadjustBill.getDynamicObjectCollection("entryentity");
            DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("depreadjustentry")).getItemType();
            for (DynamicObject depreAdjustBill : depreAdjustBillEntrys) {
                // Entries for real cards outside this card's master group are skipped, so only
                // this card's before and after amounts are shown, one row per matching entry.
                if (!realCards.contains(depreAdjustBill.getDynamicObject("realcard").get("id")))
                    continue;
                DynamicObject depreAdjustBillEntry = new DynamicObject(type);
                depreAdjustEntryCol.add(depreAdjustBillEntry);
                depreAdjustBillEntry.set("depreadjustid", depreadjustBill.getLong("id"));
                depreAdjustBillEntry.set("depreadjustbillno", depreadjustBill.getString("billno"));
                // period.name is read as a dotted path through the bill's period reference.
                depreAdjustBillEntry.set("depreadjustperiod", depreadjustBill.get("period.name"));
                depreAdjustBillEntry.set("bfrdepreamount", depreAdjustBill.get("bfrdepreamount"));
                depreAdjustBillEntry.set("aftdepreamount", depreAdjustBill.get("aftdepreamount"));
            }
        }
    }

    /**
     * Adds at most two dispatch rows. The first is a fa_dispatch_in bill whose entries moved one
     * of these real cards. The second, only for a card created by dispatch, is the bill that moved
     * its source card.
     */
    private void fillDisptBillTab(List<Long> realCards, DynamicObjectCollection realCardCols) {
        // 根据实物卡片来查询调拨入账单(分录字段调出资产实物卡片)
        String selectFields = "id,billno,org,dispatchdate,auditdate,inorg,dispatchentry.realcard";
        QFilter cardFilter = new QFilter("dispatchentry.realcard", QCP.in, realCards);
        // Dispatch-in bills are matched in status D, while the other tabs use audited status C.
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, BillStatus.D.name());
        QFilter[] cardFilters = new QFilter[]{cardFilter, statusFilter};
        // 只取一张调拨单
        DynamicObject dispatchBill = BusinessDataServiceHelper.loadSingle("fa_dispatch_in", selectFields,
                getTabBillFilter(cardFilters, "dispatchdate"));
        // Both dispatch rows use the same entry type, looked up once before either case.
        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection("dispatch_entry");
        DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("dispatch_entry"))
                .getItemType();

        // Outgoing case: this card's real card is the dispatched card. The incoming card is the
        // real card whose sourceentryid equals this card's real-card id.
        if (dispatchBill != null) {
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("dispatchbillid", dispatchBill.getLong("id"));
            cardEntry.set("dispatchbillnumber", dispatchBill.get("billno"));
            cardEntry.set("outorg", dispatchBill.get("org"));
            cardEntry.set("dispatchdate", dispatchBill.get("dispatchdate"));
            cardEntry.set("inorg", dispatchBill.get("inorg"));
            cardEntry.set("indispatchdate", dispatchBill.get("auditdate"));
            cardEntry.set("dispatchcard", model.getValue("realcard"));
            cardEntry.set("indispatchcard", getTargetCardByPK(((DynamicObject) model.getValue("realcard")).get("id")));

        }
        // 由调拨生成的卡片,再加上调入它的那张调拨入账单
        if (!SourceFlagEnum.DISPATCH.name().equals(realCardCols.get(0).get("sourceflag")))
            return;
        // Incoming case: the first real-card row must carry the DISPATCH source flag, and its
        // sourceentryid names the card it came from. The bill that moved that source card is then
        // looked up with the same status and month filters.
        long sourceCardId = realCardCols.get(0).getLong("sourceentryid");
        cardFilter = new QFilter("dispatchentry.realcard", QCP.equals, sourceCardId);
        cardFilters = new QFilter[]{cardFilter, statusFilter};
        dispatchBill = BusinessDataServiceHelper.loadSingle("fa_dispatch_in", selectFields,
                getTabBillFilter(cardFilters, "dispatchdate"));
        if (dispatchBill != null) {
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("dispatchbillid", dispatchBill.getLong("id"));
            cardEntry.set("dispatchbillnumber", dispatchBill.get("billno"));
            cardEntry.set("outorg", dispatchBill.get("org"));
            cardEntry.set("dispatchdate", dispatchBill.get("dispatchdate"));
            cardEntry.set("inorg", dispatchBill.get("inorg"));
            cardEntry.set("indispatchdate", dispatchBill.get("auditdate"));
            cardEntry.set("dispatchcard", getcardById(sourceCardId));
            // Here the roles swap: the source card is shown as the outgoing card and this card's
            // real card as the incoming one.
            cardEntry.set("indispatchcard", model.getValue("realcard"));

        }
    }

    /**
     * Loads only the id of the fa_card_real_base row with the given id; the result is stored as a
     * reference in the dispatchcard field.
     */
    private DynamicObject getcardById(Object cardId) {
        QFilter qFilter = new QFilter("id", QCP.equals, cardId);
        DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real_base", "id",
                new QFilter[]{qFilter});
        return card;
    }

    /**
     * Finds the real card whose sourceentryid is the given card id, that is, the card created from
     * it. Only its id is loaded, for use as the indispatchcard reference.
     */
    private DynamicObject getTargetCardByPK(Object cardId) {
        QFilter qFilter = new QFilter("sourceentryid", QCP.equals, cardId);
        DynamicObject targetCard = BusinessDataServiceHelper.loadSingle("fa_card_real_base", "id",
                new QFilter[]{qFilter});
        return targetCard;

    }

    /**
     * Builds the depreciation history from fa_card_fin rows for these real cards and this
     * depreuse. Each row carries one bizperiod, read through the aliases periodnumber and
     * periodname.
     */
    private void fillDepreTab(List<Long> realCards, long depreuseId) {
        String sels = String.join(",", "bizperiod.number periodnumber", "bizperiod.name periodname",
                "monthdepre", "monthdeprerate", "addupyeardepre", "addidepreamount", "accumdepre", "depredamount");
        QFilter depref = new QFilter("depreuse", QCP.equals, depreuseId);
        QFilter realF = new QFilter("realcard", QCP.in, realCards);
        DynamicObjectCollection finCardCols = QueryServiceHelper.query("fa_card_fin", sels,
                new QFilter[]{depref, realF});
        // 只保留有月折旧或附加折旧的期间
        List<DynamicObject> collect = finCardCols
                .stream()
                .filter(
                        dyn -> dyn.getBigDecimal("monthdepre").compareTo(BigDecimal.ZERO) != 0
                                || dyn.getBigDecimal("addidepreamount").compareTo(BigDecimal.ZERO) != 0)
                .sorted(Comparator.comparing(x -> x.getInt("periodnumber"))).collect(Collectors.toList());
        // Rows are added straight to the card's collection; the model is not told row by row.
        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection("depre_entry");
        DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("depre_entry"))
                .getItemType();
        // 此时已经按照期间从小到大排序了;逐条插入分录最前面,分录中即为倒序
        for (DynamicObject finCardCol : collect) {
            DynamicObject cardDepreEntry = new DynamicObject(type);
            cardEntryCol.add(0, cardDepreEntry);
            cardDepreEntry.set("deprePeriod", finCardCol.getString("periodname"));
            BigDecimal depreAmount = finCardCol.getBigDecimal("monthdepre");
            cardDepreEntry.set("depreAmount", depreAmount);
            // The stored monthly rate is scaled to a percentage by multiplying by 100 at scale 4.
            // For example, 0.0125 becomes 1.25.
            cardDepreEntry.set("depreRate",
                    finCardCol.getBigDecimal("monthdeprerate").multiply(FaBigDecimalUtil.HUNDRED.setScale(4, BigDecimal.ROUND_HALF_UP)));
            cardDepreEntry.set("monthaddidepreamount", finCardCol.getBigDecimal("addidepreamount"));
            cardDepreEntry.set("yeardppre", finCardCol.getBigDecimal("addupyeardepre"));
            cardDepreEntry.set("totalDepreAmount", finCardCol.getBigDecimal("accumdepre"));
            // The workload column takes the same addidepreamount value as monthaddidepreamount,
            // and entry_sumworkload takes depredamount.
            cardDepreEntry.set("workload", finCardCol.getBigDecimal("addidepreamount"));
            cardDepreEntry.set("entry_sumworkload", finCardCol.getBigDecimal("depredamount"));
        }
        // The last item of the ascending list is the latest depreciating period, so the lastdepre
        // header fields show it. With no such period, the header fields keep their old values.
        if (!CollectionUtils.isEmpty(collect)) {
            DynamicObject finCardCol = collect.get(collect.size() - 1);
            model.setValue("lastdepreperiod", finCardCol.getString("periodname"));
            model.setValue("lastdepreamount", finCardCol.getBigDecimal("monthdepre"));
            model.setValue("lastdeprerate",
                    finCardCol.getBigDecimal("monthdeprerate").multiply(FaBigDecimalUtil.HUNDRED.setScale(4, BigDecimal.ROUND_HALF_UP)));
        }
    }

    /**
     * 填充折旧预测
     *
     * @param realCards
     * @param depreuseId
     * @param orgId
     */
    public void fillDepreForcastTab(List<Long> realCards, long depreuseId, long orgId) {
        // Clears the forecast entry first, so each call rebuilds it instead of appending. Early
        // returns below leave it empty.
        model.deleteEntryData(BusinessRecordSectionHandler.DEPREFORECAST_ENTRY);

        final DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_card_fin");

        DynamicObject book = (DynamicObject) model.getValue("assetbook");
        if (null == book) {
            //无账簿数据
            return;
        }
        // The book's period type limits the future periods that LastPeroid counts.
        long periodType = book.getLong("periodtype.id");

        DynamicObject curPeriodId = book.getDynamicObject("curperiod");
        Set<String> finCardNumSet = new HashSet<>();
        DynamicObject realcard = (DynamicObject) model.getValue("realcard");
        BigDecimal preusingamount = (BigDecimal) model.getValue("preusingamount");
        BigDecimal depredamount = (BigDecimal) model.getValue("depredamount");
        // Remaining life is preusingamount minus depredamount, for example 60 − 45 = 15. It counts
        // periods, or days for the daily method, and both model values must be non-null.
        BigDecimal lastDepreAmount = preusingamount.subtract(depredamount);
        DynamicObject bizPerodDy =  (DynamicObject) model.getValue("bizperiod");
        DynamicObject depremethod =  (DynamicObject) model.getValue("depremethod");

        // Method type 5 returns with the forecast entry left empty, since it was already cleared
        // above.
        if (null != depremethod && depremethod.getString("type").equals("5")) {
            //工作量法不针对预测
            return;
        }
        // Counting starts after the card's bizperiod, or after the book's current period when
        // bizperiod is empty. With neither set, 0 is used, so every period of the type counts.
        long bizPerod = 0;
        if (null != bizPerodDy) {
            bizPerod = bizPerodDy.getLong("id");
        } else if (null != curPeriodId) {
            bizPerod = curPeriodId.getLong("id");
        }
        // Method type 51 switches LastPeroid to counting calendar days instead of periods.
        boolean isDayDepre = false;
        if ( null != depremethod) {
            isDayDepre = depremethod.getString("type").equals("51");
        }
        // LastPeroid turns the remaining count into the id of the period in which it runs out.
        // That id is then looked up in bd_period below.
        Long lastPeroid = LastPeroid(lastDepreAmount, periodType, bizPerod, isDayDepre);
        String number = null;
        if (null != realcard) {
            number = realcard.getString("number");
        }

        // The set holds just this card's real-card number, which may be null when no real card is
        // set. It is passed to predictPeriodDepe together with the end period.
        finCardNumSet.add(number);
        QFilter qPeriodId = new QFilter("id", QCP.equals,
                lastPeroid);
        // If the end period is not found, a tip asks the user to maintain the matching accounting
        // period, and the forecast stays empty.
        DynamicObject predictPeriods = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "id", new QFilter[]{qPeriodId});
        if (null == predictPeriods) {
            view.showTipNotification(
                    ResManager.loadKDString("请维护财务卡片预计使用期间对应的会计期间。",
                            "BusinessRecordSectionHandler_1", "fi-fa-formplugin", new Object[0]));
            return;
        }

        // The result keys are strings whose third underscore-separated part is a period id, as
        // parsed below. Each inner map holds monthdepre, addupyeardepre, originalval,
        // addidepreamount and accumdepre.
        Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(
                orgId,
                depreuseId, predictPeriods, true, false, finCardNumSet);
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;

        TableValueSetter setter = new TableValueSetter();
        int index = 0;
        String periodName = "";
        List<Map.Entry<String, Map<String, Map<String, Object>>>> list = new ArrayList<Map.Entry<String, Map<String, Map<String, Object>>>>(
                orgPredictResult.entrySet());
        // Keys are sorted in descending string order, not numeric order. For keys with the same
        // prefix, one ending _9 comes before one ending _10, because '9' is greater than '1'.
        Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Map<String, Object>>>>() {

            @Override
            public int compare(Map.Entry<String, Map<String, Map<String, Object>>> o1,
                    Map.Entry<String, Map<String, Map<String, Object>>> o2) {

                return o2.getKey().compareTo(o1.getKey());
            }
        });
        for (Map.Entry<String, Map<String, Map<String, Object>>> mapping : list) {
            Map<String, Map<String, Object>> maps = mapping.getValue();
            // Each key must have at least three parts separated by underscores; the period name is
            // then queried once per key.
            Long periodId = Long.parseLong(mapping.getKey().split("_")[2]);
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "name",
                    new QFilter("id", QCP.equals, periodId).toArray());
            // If the period is not found, periodName keeps the previous key's name, or an empty
            // string for the first key.
            if (null != period) {
                periodName = period.getString("name");
            }

            for (Map<String, Object> curPredictRs : maps.values()) {
                // Period, amount and year-to-date values are set before the originalval check
                // below.
                setter.set(BusinessRecordSectionHandler.DEPREFORECASTPERIOD, periodName, index);
                BigDecimal depreAmount = (BigDecimal) curPredictRs.get("monthdepre");
                setter.set(BusinessRecordSectionHandler.DEPREFORECASTMOUNT, depreAmount, index);
                setter.set(BusinessRecordSectionHandler.YEARDPPREFORCAST,
                        curPredictRs.get("addupyeardepre"), index);

                BigDecimal originalval = (BigDecimal) curPredictRs.get("originalval");

                // With originalval zero, the row index is not advanced. The period, amount and
                // year values just set at this index are then overwritten by the next result.
                if (originalval.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Rate is monthdepre divided by originalval, rounded to 4 places, then multiplied
                // by 100. For example, 250 / 100000 = 0.0025, which gives 0.25.
                BigDecimal depreforecastrate = depreAmount.divide(originalval, 4, BigDecimal.ROUND_HALF_UP).multiply(FaBigDecimalUtil.HUNDRED);
                setter.set(BusinessRecordSectionHandler.DEPREFORECASTRATE,
                        depreforecastrate, index);
                setter.set(BusinessRecordSectionHandler.MONTHADDIDEPREAMOUNT1,
                        curPredictRs.get("addidepreamount"), index);

                setter.set(BusinessRecordSectionHandler.TOTALDEPREFORECASTMOUNT,
                        curPredictRs.get("accumdepre"), index);
                index++;
            }
        }

        // Past depreciation rows are appended after the forecast rows, numbered from the current
        // index.
        fillDepreTabForcast(realCards, depreuseId, book, setter, index);
        // All collected rows are created in one batch between beginInit and endInit.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow(DEPREFORECAST_ENTRY, setter);
        dataModel.endInit();


    }

    /**
     * Adds past depreciating periods to the same setter, starting at index. Only fa_card_fin rows
     * whose bizperiod is below the book's current period are used, and rows with neither monthly
     * nor added depreciation are dropped.
     */
    private void fillDepreTabForcast(List<Long> realCards, long depreuseId, DynamicObject book, TableValueSetter setter,
            int index) {
        String sels = String.join(",", "bizperiod.number periodnumber", "bizperiod.name periodname",
                "monthdepre", "monthdeprerate", "addupyeardepre", "addidepreamount", "accumdepre", "depredamount");
        QFilter depref = new QFilter("depreuse", QCP.equals, depreuseId);
        QFilter realF = new QFilter("realcard", QCP.in, realCards);
        // The cut-off compares bizperiod with the current period id as numbers, not by dates. The
        // book must have curperiod set.
        QFilter qperiod = new QFilter("bizperiod", "<", book.getLong("curperiod.id"));
        DynamicObjectCollection finCardCols = QueryServiceHelper.query("fa_card_fin", sels,
                new QFilter[]{depref, realF, qperiod});
        List<DynamicObject> collect = finCardCols.stream()
                .filter(
                        dyn -> dyn.getBigDecimal("monthdepre").compareTo(BigDecimal.ZERO) != 0
                                || dyn.getBigDecimal("addidepreamount").compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());

        // Sorts periodnumber as strings in descending order, newest first. fillDepreTab sorts the
        // same field with getInt; numbers of equal length order the same either way.
        Collections.sort(collect, new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {

                return o2.getString("periodnumber").compareTo(o1.getString("periodnumber"));
            }
        });
        for (DynamicObject finCardCol : collect) {

            setter.set(BusinessRecordSectionHandler.DEPREFORECASTPERIOD,
                    finCardCol.getString("periodname"), index);
            BigDecimal depreAmount = finCardCol.getBigDecimal("monthdepre");
            setter.set(BusinessRecordSectionHandler.DEPREFORECASTMOUNT, depreAmount, index);
            setter.set(BusinessRecordSectionHandler.DEPREFORECASTRATE,
                    finCardCol.getBigDecimal("monthdeprerate").multiply(FaBigDecimalUtil.HUNDRED.setScale(4, BigDecimal.ROUND_HALF_UP)),
                    index);
            setter.set(BusinessRecordSectionHandler.MONTHADDIDEPREAMOUNT1, finCardCol.getBigDecimal("addidepreamount"),
                    index);
            setter.set(BusinessRecordSectionHandler.YEARDPPREFORCAST, finCardCol.getBigDecimal("addupyeardepre"),
                    index);
            setter.set(BusinessRecordSectionHandler.TOTALDEPREFORECASTMOUNT, finCardCol.getBigDecimal("accumdepre"),
                    index);
            // index is local, so the caller's counter is not changed; every row gets its own slot
            // after the forecast rows.
            index++;

        }
    }

    /**
     * Opens fa_card_split_setup inside the splitsetuppanelap container. It passes the real-card
     * ids as JSON and the fin card, depreuse and org ids as strings. handle calls it with null and
     * zeros for unaudited cards.
     */
    private void fillDepreSplitSetUpTab(List<Long> realCards, long finCardId, long depreuseId, long orgId) {
        FormShowParameter param = new FormShowParameter();

        param.setFormId("fa_card_split_setup");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("splitsetuppanelap");
        param.setCustomParam("realCardIds", SerializationUtils.toJsonString(realCards));
        param.setCustomParam("finCardId", String.valueOf(finCardId));
        param.setCustomParam("depreUseId", String.valueOf(depreuseId));
        param.setCustomParam("orgId", String.valueOf(orgId));
        view.showForm(param);
    }

    /**
     * Lists field changes from audited fa_change_dept bills, newest changedate first, in three
     * passes. The first pass turns item-class values into names and flags entries whose type must
     * be read from the card. The second reads those types and resolves the flagged names. The
     * third writes one row per changed field of these cards.
     */
    private void fillChangeBillTab(List<Long> realCardIds, long depreuse) {
        // 根据实物卡片查询已审核的资产变动单
        String selectFields = Fa.join(new String[]{"billno", "changedate", "auditor", "realcard1", "fincard1",
                "depreuse1", "field", "beforevalue", "aftervalue", "isadjustdepre1", "bizdate1", "remark"}, ",");
        QFilter realCardFilter = new QFilter("fieldentry.realcard1", QCP.in, realCardIds);
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, BillStatus.C.name());
        DynamicObject[] changeBillArr = BusinessDataServiceHelper.load("fa_change_dept", selectFields,
                new QFilter[]{realCardFilter, billStatusFilter});
        // With no bill found, the method returns before the clear below, so the change entry keeps
        // any rows it already has.
        if (changeBillArr.length == 0)
            return;
        List<DynamicObject> changeBillLst = new ArrayList<>(Arrays.asList(changeBillArr));
        // Every bill must have a changedate, because it is compared without a null check.
        changeBillLst.sort((v1, v2) -> {
            return v2.getDate("changedate").compareTo(v1.getDate("changedate"));
        });

        // Card metadata maps each entry's field string to its property, which decides how values
        // are parsed and labelled.
        MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");

        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection("entrychangebill");
        cardEntryCol.clear();

        SimpleDateFormat dateFormat = new SimpleDateFormat(DF);
        // typeFromCardRows and typeFromCardEntries record the bills and entry ids whose item-class
        // type is not in the same bill. befItemClassTypeSet and aftItemClassTypeSet record, by
        // entry id text, which side still holds a raw id.
        List<DynamicObject> typeFromCardRows = new ArrayList<>(20);
        Set<Long> typeFromCardEntries = new HashSet<>();
        Set<Long> realCardIdSet = new HashSet<>();
        Set<Long> finCardIdSet = new HashSet<>();
        // 缓存一个使用类型的id对应的名字
        Map<String, String> itemClassTypeNameMap = new HashMap<>();
        Set<String> befItemClassTypeSet = new HashSet<>();
        Set<String> aftItemClassTypeSet = new HashSet<>();
        for (DynamicObject changeBill : changeBillLst) {
            DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntries) {
                // field has the form entity.property; getProperty and parseField split it at the
                // dot.
                String field = fieldEntry.getString("field");

                // 基础资料
                Tuple<DynamicProperty, Boolean> propTuple = getProperty(realType, finType, fieldEntry);
                DynamicProperty property = propTuple.item1;

                // 多类别基础资料：按同一变动单中的类型字段取值，把id替换为名称
                if (property instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp) property;
                    // An item-class property stores a data id, and its type property names which
                    // entity that id belongs to.
                    String typePropName = itemClassProp.getTypePropName();

                    String befBaseEntityId = "";
                    String baseEntityId = "";

                    // The key joins this entry's realcard1_id, depreuse1_id and the type property
                    // name, for example 1001-2002 followed by the type field name. A matching
                    // entry in the same bill is the one that changed the type for the same card
                    // and usage; its before and after values give the entity ids.
                    String key = genItemClassMapKey(fieldEntry, typePropName, false);
                    for (DynamicObject cpFieldEntry : fieldEntries) {
                        String cpField = cpFieldEntry.getString("field");
                        Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                        IDataEntityProperty cpProp = cpFieldTuple.item1;
                        String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);

                        if (cpKey.equals(key)) {
                            befBaseEntityId = cpFieldEntry.getString("beforevalue");
                            baseEntityId = cpFieldEntry.getString("aftervalue");
                            break;
                        }
                    }

                    // When the bill did not change the type, the entity must be read from the card
                    // later. The card id is collected under its entity prefix, and the entry is
                    // flagged for its before side.
                    if (StringUtils.isEmpty(befBaseEntityId)) {
                        String[] split = field.split("\\.");
                        if ("fa_card_real".equals(split[0])) {
                            long realCard = fieldEntry.getLong("realcard1_id");
                            realCardIdSet.add(realCard);
                        } else {
                            long finCard = fieldEntry.getLong("fincard1_id");
                            finCardIdSet.add(finCard);
                        }
                        if (!typeFromCardRows.contains(changeBill)) {
                            typeFromCardRows.add(changeBill);
                        }
                        typeFromCardEntries.add(Long.valueOf(fieldEntry.getPkValue().toString()));
                        befItemClassTypeSet.add(fieldEntry.getPkValue().toString());
                    } else {
                        // beforevalue must parse as a long id. The name loaded from that entity
                        // replaces it in the entry, and parseValue later returns it unchanged.
                        long rawValue = Long.parseLong(fieldEntry.getString("beforevalue"));
                        DynamicObject dobj = BusinessDataServiceHelper.loadSingleFromCache(rawValue,
                                befBaseEntityId, "id,name");
                        // A missing record throws KDBizException, which stops the whole
                        // change-bill fill.
                        if (dobj == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                    "找不到编码为%1$s的%2$s。", "BusinessRecordSectionHandler_2", "fi-fa-formplugin", new Object[0]),
                                    rawValue, property.getDisplayName()));
                        }
                        fieldEntry.set("beforevalue", dobj.get("name").toString());
                    }

                    // Same handling for the after side, using the after type value or flagging the
                    // entry for the second pass.
                    if (StringUtils.isEmpty(baseEntityId)) {
                        String[] split = field.split("\\.");
                        if ("fa_card_real".equals(split[0])) {
                            long realCard = fieldEntry.getLong("realcard1_id");
                            realCardIdSet.add(realCard);
                        } else {
                            long finCard = fieldEntry.getLong("fincard1_id");
                            finCardIdSet.add(finCard);
                        }
                        if (!typeFromCardRows.contains(changeBill)) {
                            typeFromCardRows.add(changeBill);
                        }
                        typeFromCardEntries.add(Long.valueOf(fieldEntry.getPkValue().toString()));
                        aftItemClassTypeSet.add(fieldEntry.getPkValue().toString());
                    } else {
                        long rawValue = Long.parseLong(fieldEntry.getString("aftervalue"));
                        DynamicObject dobj = BusinessDataServiceHelper.loadSingleFromCache(rawValue, baseEntityId,
                                "id,name");
                        if (dobj == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                    "找不到编码为%1$s的%2$s。", "BusinessRecordSectionHandler_2", "fi-fa-formplugin", new Object[0]),
                                    rawValue, property.getDisplayName()));
                        }
                        fieldEntry.set("aftervalue", dobj.get("name").toString());
                    }
                }

                // 使用类型字段，缓存类型标识对应的名称
                if (property instanceof ItemClassTypeProp) {
                    // For type fields, each distinct type number is loaded once from
                    // bos_entityobject, and its display name is cached for the name(number) label
                    // in the third pass.
                    String befValue = fieldEntry.getString("beforevalue");
                    String aftValue = fieldEntry.getString("aftervalue");

                    if (StringUtils.isNotEmpty(befValue) && !itemClassTypeNameMap.containsKey(befValue)) {
                        DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(befValue,
                                "bos_entityobject");
                        String displayName = entityObj.getString("name");
                        itemClassTypeNameMap.put(befValue, displayName);
                    }

                    if (StringUtils.isNotEmpty(aftValue) && !itemClassTypeNameMap.containsKey(aftValue)) {
                        DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(aftValue,
                                "bos_entityobject");
                        String displayName = entityObj.getString("name");
                        itemClassTypeNameMap.put(aftValue, displayName);
                    }
                }
            }
        }

        // Cards whose type is needed are loaded in one batch per card entity. A map stays null
        // when no id of that kind was collected.
        Map<Object, DynamicObject> realCardMap = null;
        if (realCardIdSet.size() > 0) {
            realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIdSet.toArray(new Object[0]),
                    MetadataServiceHelper.getDataEntityType("fa_card_real"));
        }
        Map<Object, DynamicObject> finCardMap = null;
        if (finCardIdSet.size() > 0) {
            finCardMap = BusinessDataServiceHelper.loadFromCache(finCardIdSet.toArray(new Object[0]),
                    MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        }

        Map<String, Map<Long, String>> baseDataNameMap = new HashMap<>(20);
        // Second pass: only the flagged bills and entries are revisited to turn the remaining raw
        // ids into names.
        for (DynamicObject queryValue : typeFromCardRows) {
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                Object pkValue = fieldentry.getPkValue();
                // Entries not flagged in the first pass already carry names, or are not item-class
                // fields, so they are skipped.
                if (!typeFromCardEntries.contains(pkValue)) {
                    continue;
                }
                String field = fieldentry.getString("field");

                // 获取到该字段的类型，这里是基础资料类型的字段，所以ItemClassProp应该为true
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;

                if (!(prop instanceof ItemClassProp)) {
                    continue;
                }

                ItemClassProp itemClassProp = (ItemClassProp) prop;
                // 类型字段名
                String typePropName = itemClassProp.getTypePropName();

                // The parent entity's name picks whether the type is read from the real-card map
                // or the fin-card map.
                String billName = itemClassProp.getParent().getExtendName();
                // 找到对应的实物卡片或者财务卡片单据中的保存使用类型具体id的字段
                String entityId = null;
                if ((realCardMap != null) && "fa_card_real".equals(billName)) {
                    Long realcard = fieldentry.getLong("realcard1_id");
                    // The card's value in the type property is the entity whose records the stored
                    // ids point to.
                    entityId = realCardMap.get(realcard).getString(typePropName);
                } else if ((finCardMap != null) && "fa_card_fin".equals(billName)) {
                    Long fincard = fieldentry.getLong("fincard1_id");
                    entityId = finCardMap.get(fincard).getString(typePropName);
                }

                // When the card has no type value, the raw id stays in the field and is shown as
                // it is.
                if (StringUtils.isEmpty(entityId)) {
                    continue;
                }

                // 替换变动前使用类型
                if (befItemClassTypeSet.contains(fieldentry.getPkValue().toString())) {
                    // The before side is read as a long. getRowBaseDataName caches names per
                    // entity and falls back to the id text when no record is found.
                    long befDataId = fieldentry.getLong("beforevalue");

                    // 缓存id对应的名称，避免重复查询
                    String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, befDataId);
                    fieldentry.set("beforevalue", aftBaseDataName);
                }

                // 替换变动后使用类型
                if (aftItemClassTypeSet.contains(fieldentry.getPkValue().toString())) {
                    long aftDataId = fieldentry.getLong("aftervalue");

                    // 缓存id对应的名称，避免重复查询
                    String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, aftDataId);
                    fieldentry.set("aftervalue", aftBaseDataName);
                }
            }
        }

        // Third pass: writes the display rows from the bills, whose entries now hold names where
        // item-class ids were resolved.
        for (DynamicObject changeBill : changeBillLst) {
            Long changeBillId = changeBill.getLong("id");
            Object changebillnumber = changeBill.get("billno");
            Date changedate = changeBill.getDate("changedate");
            DynamicObject changebillauditor = changeBill.getDynamicObject("auditor");
            DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntries) {
                // A bill may cover other cards, so only entries of this card's real cards produce
                // rows.
                if (!realCardIds.contains(fieldEntry.get("realcard1_id"))) {
                    continue;
                }
                Tuple<DynamicProperty, Boolean> propTuple = getProperty(realType, finType, fieldEntry);
                DynamicProperty property = propTuple.item1;
                boolean isRealProp = propTuple.item2;
                // Fin-card fields must also match this card's depreuse, while real-card fields are
                // shown for every usage.
                if (!isRealProp && depreuse != fieldEntry.getLong("depreuse1_id")) {
                    continue;
                }
                // parseValue turns each stored string into display text that matches the property
                // kind.
                Object bfrchg = parseValue(fieldEntry.getString("beforevalue"), property);
                Object aftchg = parseValue(fieldEntry.getString("aftervalue"), property);

                // 使用类型显示为 名称(标识)
                if (property instanceof ItemClassTypeProp) {
                    if ((bfrchg != null) && StringUtils.isNotEmpty(bfrchg.toString())) {
                        // Type values are shown as name(number) using the cache filled in the
                        // first pass, for example N(X) for number X whose cached name is N.
                        bfrchg = itemClassTypeNameMap.get(bfrchg) + "(" + bfrchg + ")";
                    }
                    if ((aftchg != null) && StringUtils.isNotEmpty(aftchg.toString())) {
                        aftchg = itemClassTypeNameMap.get(aftchg) + "(" + aftchg + ")";
                    }
                }

                // Entries where both sides are null, or where the two sides show the same value,
                // are skipped. A null before value with a non-null after value still gives a row.
                if (bfrchg == null && aftchg == null) {
                    continue;
                }

                if (bfrchg != null && bfrchg.equals(aftchg)) {
                    continue;
                }

                DynamicObject cardEntry = cardEntryCol.addNew();
                cardEntry.set("changebillid", changeBillId);
                cardEntry.set("changebillnumber", changebillnumber);
                // The change type is the property's display name, or the raw field string when the
                // property is not found.
                cardEntry.set("changetype", (property == null) ? fieldEntry.getString("field") : property.getDisplayName());
                cardEntry.set("bfrchg", bfrchg);
                cardEntry.set("aftchg", aftchg);
                cardEntry.set("changedate", dateFormat.format(changedate));// 单据日期
                // Every bill must have an auditor; its name is read without a null check.
                cardEntry.set("changebillauditor", changebillauditor.getString("name"));

                Object bizdate = fieldEntry.get("bizdate1");
                // A missing business date is shown as a single space.
                cardEntry.set("bizdate", bizdate == null ? " " : dateFormat.format(bizdate));// 业务日期
                cardEntry.set("isadjustdepre", fieldEntry.get("isadjustdepre1"));// 是否折旧调整
            }
        }
    }

    /**
     * 生成基础资料类型map的key
     */
    private static String genItemClassMapKey(DynamicObject row, String fieldKey, boolean containsId) {
        // With containsId set, the row id comes first in the key; every call in this class passes
        // false.
        StringBuilder key = new StringBuilder();
        if (containsId) {
            key.append(row.getLong("id")).append("-");
        }
        key.append(row.getLong("realcard1_id")).append("-").append(row.getLong("depreuse1_id")).append("-").append(fieldKey);
        return key.toString();
    }

    /**
     * 返回基础资料的名称，按实体缓存
     */
    private static String getRowBaseDataName(Map<String, Map<Long, String>> baseDataNameMap, String entityId,
            Long dataId) {
        // Returns null for an empty entity id or a null or zero data id, and that null is then
        // written to the field.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(entityId) || dataId == null || dataId.equals(0L)) {
            return null;
        }

        // The default is the id as text. It is returned when no record is found, and in that case
        // nothing is cached for the id.
        String baseDataName = dataId.toString();

        // Inner maps cache id to name per entity, so an id repeated across entries is loaded only
        // once.
        if (baseDataNameMap.containsKey(entityId)) {
            // 该模型已经缓存过了
            Map<Long, String> nameMap = baseDataNameMap.get(entityId);
            // An entity key that holds a null map gets a new map here before the load.
            if (nameMap == null) {
                nameMap = new HashMap<>(20);
                baseDataNameMap.put(entityId, nameMap);
                DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                if (befObj != null) {
                    baseDataName = befObj.getString("name");
                    nameMap.put(dataId, baseDataName);
                }
            } else {
                if (!nameMap.containsKey(dataId)) {
                    DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                    if (befObj != null) {
                        baseDataName = befObj.getString("name");
                        nameMap.put(dataId, baseDataName);
                    }
                } else {
                    baseDataName = nameMap.get(dataId);
                }
            }
        } else {
            Map<Long, String> nameMap = new HashMap<>(20);
            baseDataNameMap.put(entityId, nameMap);
            DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
            if (befObj != null) {
                baseDataName = befObj.getString("name");
                nameMap.put(dataId, baseDataName);
            }
        }

        return baseDataName;
    }

    /**
     * Turns a stored change-bill string into display text according to the property kind.
     * Item-class and type values pass through as they are, since the earlier passes already
     * handled them.
     */
    private Object parseValue(String rawValue, DynamicProperty property) {
        if ((property instanceof ItemClassTypeProp) || (property instanceof ItemClassProp)) {
            return rawValue;
        } else if (property instanceof BasedataProp) {
            // An empty base-data value shows as null; otherwise it must parse as a Long id.
            if (ObjectUtils.isEmpty(rawValue))
                return null;
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            String entityName = type.getName();
            // The referenced entity's name property is queried by id, and a missing record gives
            // null.
            String displayProp = ((RefEntityType) type).getNameProperty();
            DynamicObject pobj = QueryServiceHelper.queryOne(entityName, displayProp,
                    new QFilter("id", QCP.equals, Long.valueOf(rawValue)).toArray());
            if (pobj == null) {
                return null;
            }
            return pobj.getString(displayProp);
        } else if (property instanceof AmountProp) {
            if (StringUtils.isEmpty(rawValue)) {
                return rawValue;
            }
            // The currency comes from the card field named by the amount's control property.
            // Precision defaults to 2 and the sign to empty when the card has no currency.
            String currencyName = ((AmountProp) property).getControlPropName();
            DynamicObject baseCurrency = card.getDynamicObject(currencyName);
            int amtprecision = 2;
            String sign = "";
            if (baseCurrency != null) {
                amtprecision = baseCurrency.getInt("amtprecision");
                sign = baseCurrency.getString("sign");
            }
            // The pattern gets one 0 per decimal place. Precision 2 gives ,###,##0.00, so 1234.5
            // with sign $ shows $1,234.50, and precision 0 adds no decimal point.
            StringBuilder fmt = new StringBuilder();
            fmt.append(",###,##0");
            for (int i = 0; i < amtprecision; i++) {
                if (i == 0) {
                    fmt.append('.');
                }
                fmt.append('0');
            }
            DecimalFormat df = new DecimalFormat(fmt.toString());
            return sign + df.format(new BigDecimal(rawValue));
        } else {
            return rawValue;
        }
    }

    private Tuple<DynamicProperty, Boolean> getProperty(MainEntityType realType, MainEntityType finType,
            DynamicObject fieldEntry) {
        // field must contain a dot. A prefix of fa_card_real, in any case, selects the real-card
        // type and sets item2 to true; any other prefix selects the fin-card type.
        String[] split = fieldEntry.getString("field").split("\\.");
        if (split[0].equalsIgnoreCase("fa_card_real")) {
            return new Tuple(realType.getProperty(split[1]), Boolean.TRUE);
        } else {
            return new Tuple(finType.getProperty(split[1]), Boolean.FALSE);
        }
    }

    /**
     * Adds one row per audited fa_asset_devalue bill for these real cards and this depreuse, with
     * this card's devaluation amounts.
     */
    private void fillDevalBillTab(List<Long> realCards, long depreuseId) {

        String selectFields = "id,billno,devalueperiod,changebillentry.decval,changebillentry.fincard, changebillentry.realcard,changebillentry.bizdate";

        QFilter[] cardFilters = {
                new QFilter("changebillentry.realcard", QCP.in,
                        realCards),
                new QFilter("billstatus", QCP.equals, BillStatus.C.name()),
                new QFilter("depreuse", QCP.equals, depreuseId)};

        // Bills are sorted by devalueperiod descending. Monthly cards also drop bills whose
        // businessdate is not before the period end.
        DynamicObject[] devalBills = BusinessDataServiceHelper.load("fa_asset_devalue", selectFields,
                getTabBillFilter(cardFilters, "businessdate"), "devalueperiod desc");

        if (devalBills == null || devalBills.length < 1)
            return;

        DynamicObjectCollection entryDevalbill = card.getDynamicObjectCollection("entryDevalbill");
        for (DynamicObject devalBill : devalBills) {
            DynamicObjectCollection clearBillEntrys = devalBill.getDynamicObjectCollection("changebillentry");
            DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("entryDevalbill"))
                    .getItemType();
            // The row is added before the entries are checked. A bill with no entry for these
            // cards still shows its number and period, with empty amounts.
            DynamicObject cardEntry = new DynamicObject(type);
            entryDevalbill.add(cardEntry);
            cardEntry.set("devalueid", devalBill.getLong("id"));
            cardEntry.set("devaluebillno", devalBill.getString("billno"));
            cardEntry.set("devalueperiod", devalBill.getDynamicObject("devalueperiod").getString("name"));
            // 取本卡片的减值准备
            for (DynamicObject clearBillEntry : clearBillEntrys) {
                long realCardId = clearBillEntry.getLong("realcard_id");
                Date devalBizdate = clearBillEntry.getDate("bizdate");
                if (!realCards.contains(realCardId))
                    continue;
                // A missing decval counts as zero. accumdevalue is the fin card's decval minus
                // this bill's amount, for example 800 − 300 = 500.
                BigDecimal decval = clearBillEntry.get("decval") == null ? BigDecimal.valueOf(0L)
                        : (BigDecimal) clearBillEntry.get("decval");
                cardEntry.set("decval_deval", decval);
                cardEntry.set("accumdevalue",
                        clearBillEntry.getDynamicObject("fincard").getBigDecimal("decval").subtract(decval));
                cardEntry.set("devalbizdate", devalBizdate);
                // Only the first entry of these cards is used, even if a bill has several.
                break;
            }
        }
    }

    /**
     * Adds rows for audited clear bills first, then for audited restart bills, both for these real
     * cards and this depreuse.
     */
    private void fillClearBillTab(List<Long> realCards, long depreuseId) {
        String selectFields = "billno,changemode,detail_entry.realcard,detail_entry.clearincome,detail_entry.clearfare,detail_entry.basecurrency,clearDate,auditor,clearsource,detail_entry.depreuse,detail_entry.bizdate,detail_entry.assetvalue,detail_entry.addupdepre,detail_entry.decval,detail_entry.preresidualval,detail_entry.clearqty,detail_entry.measureunit";

        QFilter[] cardFilters = {
                new QFilter("detail_entry.realcard", QCP.in, realCards),
                new QFilter("billstatus", QCP.equals, BillStatus.C.name()),
                new QFilter("detail_entry.depreuse", QCP.equals, depreuseId)};

        // 根据实物卡片和折旧用途获取已审核的销账单
        DynamicObject[] clearBills = BusinessDataServiceHelper.load("fa_clearbill", selectFields,
                getTabBillFilter(cardFilters, "cleardate"), "clearDate desc");

        // 恢复
        String restartSelectFields = "id,billno,addchangemode,restartentity.restclearqty,restartentity.realcard.unit,restartentity.restassetvalue,restartentity.restaddupdepre,restartentity.restdecval,restartentity.restpreresidualval,restartdate,auditor";
        // The restart query has no month-card date filter, unlike the clear-bill query above.
        QFilter qFilter = new QFilter("billstatus", QCP.equals, "C");
        qFilter.and("restartentity.realcard", QCP.in, realCards);
        qFilter.and("restartentity.entitydepreuse", QCP.equals, depreuseId);
        DynamicObjectCollection restartBills = QueryServiceHelper.query("fa_restartrealbill", restartSelectFields,
                qFilter.toArray(), "restartdate desc");

        // 没有销账和恢复数据时不处理
        if ((clearBills == null || clearBills.length < 1) && (restartBills == null || restartBills.isEmpty()))
            return;
        DynamicObjectCollection cardEntryCol = card.getDynamicObjectCollection("entryclearbill");
        SimpleDateFormat dateFormat = new SimpleDateFormat(DF);
        for (DynamicObject clearBill : clearBills) {
            DynamicObjectCollection clearBillEntrys = clearBill.getDynamicObjectCollection("detail_entry");
            DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("entryclearbill"))
                    .getItemType();
            // One row per clear bill. If several entries match, later ones overwrite the amounts
            // of earlier ones.
            DynamicObject cardEntry = new DynamicObject(type);
            cardEntryCol.add(cardEntry);
            cardEntry.set("clearbillid", clearBill.getLong("id"));// 销账单id
            cardEntry.set("clearsourcebill", "fa_clearbill");// 单据类型
            cardEntry.set("clearBillNumber", clearBill.get("billno"));
            cardEntry.set("clearBillAuditor", clearBill.get("auditor"));
            cardEntry.set("changemode", clearBill.get("changemode"));
            Object cleardateObj = clearBill.get("cleardate");
            final String cleardate = (cleardateObj == null) ? "" : dateFormat.format(cleardateObj);

            for (DynamicObject clearBillEntry : clearBillEntrys) {

                // Entries for other cards or another depreuse are skipped; both realcard and
                // depreuse must be set on each entry.
                if (!realCards.contains(clearBillEntry.getDynamicObject("realcard").get("id"))
                        || clearBillEntry.getDynamicObject("depreuse").getLong("id") != depreuseId)
                    continue;
                cardEntry.set("clearincome", clearBillEntry.get("clearincome"));
                cardEntry.set("clearfare", clearBillEntry.get("clearfare"));
                // Clearing amounts are shown as negatives, so an assetvalue of 5000 becomes −5000.
                // Restart rows below keep their own sign.
                cardEntry.set("clearassetvalue",
                        clearBillEntry.getBigDecimal("assetvalue").multiply(BigDecimal.valueOf(-1)));
                cardEntry.set("clearaddupdepre",
                        clearBillEntry.getBigDecimal("addupdepre").multiply(BigDecimal.valueOf(-1)));
                cardEntry.set("cleardecval", clearBillEntry.getBigDecimal("decval").multiply(BigDecimal.valueOf(-1)));
                cardEntry.set("clearpreresidualval",
                        clearBillEntry.getBigDecimal("preresidualval").multiply(BigDecimal.valueOf(-1)));
                Object bizdateObj = clearBillEntry.get("bizdate");
                final String bizdate = (bizdateObj == null) ? "" : dateFormat.format(bizdateObj);
                cardEntry.set("bizdate_clear", bizdate);
                cardEntry.set("cleardate_clear", cleardate);
                cardEntry.set("measureunit", clearBillEntry.get("measureunit"));
                cardEntry.set("clearqty", clearBillEntry.getBigDecimal("clearqty").multiply(BigDecimal.valueOf(-1)));
            }
        }

        for (DynamicObject restartBill : restartBills) {
            // Restart rows go through the model, unlike the clear rows added directly above. The
            // query returns one flat row per restart entry, so a bill with two entries gives two
            // rows.
            int index = model.createNewEntryRow("entryclearbill");
            model.setValue("clearbillid", restartBill.get("id"), index);// 恢复单id
            model.setValue("clearsourcebill", "fa_restartrealbill", index);// 单据类型
            model.setValue("clearbillnumber", restartBill.get("billno"), index);
            // Every restart bill must have a restartdate, because it is formatted without a null
            // check.
            String accountDate = dateFormat.format(restartBill.getDate("restartdate"));
            model.setValue("cleardate_clear", accountDate, index);

            model.setValue("clearbillauditor", restartBill.get("auditor"), index);
            model.setValue("changemode", restartBill.get("addchangemode"), index);
            String entryStr = "restartentity.";
            model.setValue("clearqty", restartBill.get(entryStr + "restclearqty"), index);
            model.setValue("measureunit", restartBill.get(entryStr + "realcard" + "." + "unit"), index);
            model.setValue("clearassetvalue", restartBill.get(entryStr + "restassetvalue"), index);
            model.setValue("clearaddupdepre", restartBill.get(entryStr + "restaddupdepre"), index);
            model.setValue("cleardecval", restartBill.get(entryStr + "restdecval"), index);
            model.setValue("clearpreresidualval", restartBill.get(entryStr + "restpreresidualval"), index);
        }
    }

    /**
     * Adds first the split that created this card, if there is one. Then it adds one row per
     * after-split card of every audited split bill whose before-split entry is one of these real
     * cards and whose before fin card has this depreuse.
     */
    private void fillAssetsplitbill(List<Long> realCards) {
        fillAssetSplitSrcBill();
        String selectFields = "billno,splitdate,realcard,bef_originalval,bef_accumdepre,bef_decval,bef_preresidualval,aft_cardnumber,aft_originalval,aft_accumdepre,aft_decval,aft_preresidualval,aft_realcard,bef_fincard.depreuse";

        QFilter qFilterReal = new QFilter("assetsplitentry.realcard_id", QCP.in, realCards);
        QFilter qFilterStatus = new QFilter("billstatus", QCP.equals, "C");
        DynamicObject depreUse = (DynamicObject) model.getValue("depreuse");
        DynamicObject[] splitBills = BusinessDataServiceHelper.load("fa_assetsplitbill", selectFields,
                new QFilter[]{qFilterReal, qFilterStatus});
        DynamicObjectCollection entrysplibill = card.getDynamicObjectCollection("entrysplibill");
        for (DynamicObject splitBill : splitBills) {
            // 取分拆单关联的分拆前卡片信息(一张分拆前)
            DynamicObjectCollection assetsplitentrys = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject assetsplitentry : assetsplitentrys) {
                // 需要区分账簿
                if (!assetsplitentry.getDynamicObject("bef_fincard").get("depreuse_id").equals(depreUse.getPkValue()))
                    continue;
                // 取分拆后卡片信息(多张分拆后)
                DynamicObjectCollection subassetsplitentrys = assetsplitentry
                        .getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject subassetsplitentry : subassetsplitentrys) {
                    // Each sub-entry becomes its own row, so a card split into three gives three
                    // rows.
                    DynamicObject cardEntry = createSplitTabEntryRow(splitBill, assetsplitentry, subassetsplitentry);
                    entrysplibill.add(cardEntry);
                }
            }
        }

    }

    /**
     * Adds the split-bill row that produced this card, but only when the real card's source flag
     * is SPLIT.
     */
    private void fillAssetSplitSrcBill() {

        // 实物卡片
        DynamicObject realcard = card.getDynamicObject("realcard");

        // 单据来源
        SourceFlagEnum sourceFlag = SourceFlagEnum.valueOf(realcard.getString("sourceflag"));
        // 判断是否是分拆形成
        if (!SourceFlagEnum.SPLIT.equals(sourceFlag)) {
            return;
        }

        String selectFields = "billno,splitdate,realcard,bef_originalval,bef_accumdepre,bef_decval,bef_preresidualval,aft_cardnumber,aft_originalval,aft_accumdepre,aft_decval,aft_preresidualval,aft_realcard,bef_fincard.depreuse";

        DynamicObject depreUse = (DynamicObject) model.getValue("depreuse");

        QFilter srcFilterReal = new QFilter("assetsplitentry.subassetsplitentry.aft_realcard", QCP.equals, realcard.getPkValue());
        QFilter splitCardFilter = new QFilter("split_realcard", QCP.not_equals, realcard.getPkValue());// 非同名分拆
        QFilter srcFilterStatus = new QFilter("billstatus", QCP.equals, "C");
        DynamicObject[] srcSplitBills;
        srcSplitBills = BusinessDataServiceHelper.load("fa_assetsplitbill", selectFields,
                new QFilter[]{srcFilterReal, splitCardFilter, srcFilterStatus});
        if (srcSplitBills.length > 0) {
            DynamicObjectCollection entrysplibill = card.getDynamicObjectCollection("entrysplibill");
            // Only the first matching bill is used.
            DynamicObject splitBill = srcSplitBills[0];
            // 取分拆单关联的分拆前卡片信息(一张分拆前)
            DynamicObjectCollection assetsplitentrys = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject assetsplitentry : assetsplitentrys) {
                // 需要区分账簿
                if (!assetsplitentry.getDynamicObject("bef_fincard").get("depreuse_id").equals(depreUse.getPkValue()))
                    continue;
                // 取分拆后卡片信息(多张分拆后)
                DynamicObjectCollection subassetsplitentrys = assetsplitentry
                        .getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject subassetsplitentry : subassetsplitentrys) {
                    Object aftRealcardId = subassetsplitentry.get("aft_realcard_id");
                    // Only the sub-entry that produced this card is added, so its sibling cards
                    // from the same split are not listed here.
                    if (!aftRealcardId.equals(realcard.getPkValue())) {
                        continue;
                    }
                    DynamicObject cardEntry = createSplitTabEntryRow(splitBill, assetsplitentry, subassetsplitentry);
                    entrysplibill.add(cardEntry);
                }
            }
        }
    }

    /**
     * 构造数据【资产分拆】
     *
     * @param splitBill
     * @param assetsplitentry
     * @param subassetsplitentry
     * @return
     */
    private DynamicObject createSplitTabEntryRow(DynamicObject splitBill, DynamicObject assetsplitentry,
            DynamicObject subassetsplitentry) {
        // Builds the row without adding it; the callers add it to entrysplibill. Before values
        // come from the split entry and after values from the sub-entry.
        DynamicObjectType type = (DynamicObjectType) ((ICollectionProperty) model.getProperty("entrysplibill"))
                .getItemType();
        DynamicObject cardEntry = new DynamicObject(type);
        cardEntry.set("spli_billno", splitBill.getString("billno"));
        cardEntry.set("spli_billid", splitBill.getLong("id"));
        cardEntry.set("spli_date", splitBill.getDate("splitdate"));
        cardEntry.set("spli_number", assetsplitentry.getDynamicObject("realcard").getString("number"));
        cardEntry.set("spli_beforeorginal", assetsplitentry.getBigDecimal("bef_originalval"));
        cardEntry.set("spli_beforeaccumdepre", assetsplitentry.getBigDecimal("bef_accumdepre"));
        cardEntry.set("spli_beforeassetname", assetsplitentry.getDynamicObject("realcard").getString("assetname"));
        cardEntry.set("spli_beforeallowimpair", assetsplitentry.getBigDecimal("bef_decval"));
        cardEntry.set("spli_beforenetvalue", assetsplitentry.getBigDecimal("bef_preresidualval"));
        cardEntry.set("spli_afternumber", subassetsplitentry.getString("aft_cardnumber"));// 实物卡片编码
        cardEntry.set("spli_afterid", subassetsplitentry.getDynamicObject("aft_realcard").getLong("id"));// 实物卡片id
        cardEntry.set("spli_afterorginal", subassetsplitentry.getBigDecimal("aft_originalval"));
        cardEntry.set("spli_afteraccumdepre", subassetsplitentry.getBigDecimal("aft_accumdepre"));
        cardEntry.set("spli_afterassetname",
                subassetsplitentry.getDynamicObject("aft_realcard").getString("assetname"));
        cardEntry.set("spli_afterallowimpair", subassetsplitentry.getBigDecimal("aft_decval"));
        cardEntry.set("spli_afternetvalue", subassetsplitentry.getBigDecimal("aft_preresidualval"));
        return cardEntry;

    }

    // 月卡片时追加单据日期早于期间结束日期的过滤
    private QFilter[] getTabBillFilter(QFilter[] filters, String billDate) {
        // Monthly cards keep only bills dated strictly before the period's enddate, so a bill
        // dated on the enddate itself is left out.
        if (monCard) {
            QFilter clearDateFilter = new QFilter(billDate, "<", monPeriod.getDate("enddate"));
            return getMonFilter(filters, clearDateFilter);
        }
        return filters;
    }

    private QFilter[] getMonFilter(QFilter[] filters, QFilter monCardFilter) {
        // Folds every later filter into the first one with and; the return value of and is not
        // used.
        for (int i = 1; i < filters.length; i++) {
            filters[0].and(filters[i]);
        }
        // For a monthly card the date filter is returned as a second filter; otherwise only the
        // combined filter is returned.
        if (monCard)
            return new QFilter[]{filters[0], monCardFilter};
        return new QFilter[]{filters[0]};
    }

    /**
     * Returns the id of the period in which the remaining count runs out, counting periods or days
     * from the period after bizPeriod. Returns 0 when the count is never reached.
     */
    private Long LastPeroid(BigDecimal lastDepreAmount, Long periodType, Long bizPeriod, boolean isDayDepre) {
        QFilter qtype = new QFilter("periodtype", QCP.equals, periodType);
        QFilter qlastPeriod = new QFilter("id", QCP.large_than, bizPeriod);
        QFilter qisadjustPeriod = new QFilter("isadjustperiod", QCP.equals, false);
        // Later non-adjusting periods of the same type, ordered by id; the walk below assumes ids
        // rise with time.
        DynamicObjectCollection allLastPeriod = QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                new QFilter[]{qtype, qlastPeriod, qisadjustPeriod}, "id");
        long lastPeroid = 0;
        // Day mode adds up the calendar days of each period until the remaining days are covered.
        if (isDayDepre) {
            //累加天数

            Calendar calendar = Calendar.getInstance();
            int count = 0;
            for (DynamicObject dy : allLastPeriod) {
                Date begindate = dy.getDate("begindate");
                Date enddate = dy.getDate("enddate");
                calendar.setTime(begindate);
                int begindateIndex = calendar.get(Calendar.DAY_OF_YEAR);
                int begindateYear = calendar.get(Calendar.YEAR);
                calendar.setTime(enddate);
                int enddateIndex = calendar.get(Calendar.DAY_OF_YEAR);
                int enddateYear = calendar.get(Calendar.YEAR);
                int distanceDay = 0;
                // Within one year the days are counted inclusively: day-of-year 32 to 59 gives 28
                // days.
                if (begindateYear == enddateYear) {
                    distanceDay = enddateIndex - begindateIndex + 1;
                } else {
                    // Across a year end, the calendar moves to 1 January of the end year and back
                    // one day to get the last day-of-year of the earlier year, for example 365.
                    // Then days = 365 − begin + 1 + end.
                    calendar.set(Calendar.YEAR, enddateYear);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    int begindateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR);
                    distanceDay = begindateYearLastDay - begindateIndex + 1 + enddateIndex;
                }
                count += distanceDay;
                // Stops at the first period whose running total reaches the remaining days. For
                // example, 45 days over periods of 31 and 28 days gives 31, then 59, so the second
                // period is chosen.
                if (count >= lastDepreAmount.intValue()) {
                    //跳出循环
                    lastPeroid = dy.getLong("id");
                    break;
                }
            }
        } else {
            // Period mode picks the Nth later period, where N is the remaining count truncated to
            // an int; for example 3 picks the third id. A count beyond the list leaves 0.
            int count = 1;
            for (DynamicObject dy : allLastPeriod) {
                if (count == lastDepreAmount.intValue()) {
                    //计数等于预计使用期间数量
                    lastPeroid = dy.getLong("id");
                    break;
                }
                count++;
            }
        }
        //如果只有当前会计期间，或者预计期间为0的情况，取当前会计期间
        if (allLastPeriod.size() == 0 && lastDepreAmount.intValue() == 0) {
            lastPeroid = bizPeriod;
        }
        // A remaining count of zero returns bizPeriod itself, which overrides the result of either
        // mode.
        if (lastDepreAmount.intValue() == 0) {
            lastPeroid = bizPeriod;
        }
        return lastPeroid;
    }
}
