/*
 * Drives the asset devaluation bill form, whose header holds org, depreuse, devalueperiod,
 * businessdate, currency and decvalsum, and whose changebillentry rows hold realcard, fincard,
 * networth, accumdevalue, decval and bizdate. Header values are derived from the asset book found
 * for the org and depreuse pair: its current period becomes devalueperiod, that period's end date
 * becomes businessdate, and its base currency becomes currency. Choosing a real card looks up the
 * audited financial card version that covers devalueperiod and copies its net worth and
 * accumulated devalue into the row. Loading, adding rows and importing each recompute the same
 * derived values from the model, so devalueperiod and depreuse must be set before rows can be
 * filled.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.AssetDeValueValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaQFilter;

/**
 * Registered as its own F7 listener for org, depreuse and realcard, so one beforeF7Select method
 * narrows all three lookups by switching on the field name.
 */
public class FaDeValueAsset extends AbstractFormPlugin implements BeforeF7SelectListener {

    private boolean whenLoadData = true;

    private static final String DEV1 = "2";
    private static final String DEV2 = "3";
    private static final String DEV4 = "4";

    private static Log logger = LogFactory.getLog(FaDeValueAsset.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only a click listener is registered for this toolbar.
        this.addClickListeners("devalue_depttoolbarap");

        BasedataEdit realCardCtr =(BasedataEdit) this.getControl("realcard");
        // realcard gets two F7 listeners: the FaQFilter one, registered first, adds filters based
        // on the current model, and this class then checks depreuse and the asset book before the
        // lookup proceeds.
        realCardCtr.addBeforeF7SelectListener(v ->
                FaQFilter.realCardQFilter(this.getModel(),v));
        realCardCtr.addBeforeF7SelectListener(this);
        OrgEdit orgF7 = (OrgEdit)this.getControl("org");
        // The org control is null-checked before use. When it is present, the lookup shows only
        // leaf orgs.
        if(orgF7!=null) {
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit depreuseidF7=(BasedataEdit)this.getControl("depreuse");
        depreuseidF7.addBeforeF7SelectListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only when the new bill already has a default org; without one, nothing is derived
        // and super is not called.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            logger.info("org:" + org.toString());
            try {

                // Sets depreuse from the org's main book first, because the book and period
                // lookups below need both org and depreuse.
                this.updateToDepreuse(org);
                DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");

                // depreuse is read back after updateToDepreuse because that call may or may not
                // have set it. With no usable usage, only devalueperiod is cleared.
                if (null != depreuse && depreuse.getLong("id") != 0L) {

                    DynamicObject[] fec_Assetbook = FaAssetBookDaoFactory.getInstance().query(
                            new QFilter[]{new QFilter("org", "=", org.getPkValue()),
                                    new QFilter("depreuse", "=", depreuse.getLong("id"))});
                    // Takes the first asset book returned for the org and depreuse pair.
                    DynamicObject curperiod = fec_Assetbook[0].getDynamicObject("curperiod");
                    if (null == curperiod) {
                        // Thrown inside the try, so it ends up as the error notification below
                        // rather than stopping form creation.
                        throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u201c\u51cf\u503c\u671f\u95f4\u201d\u3002",
                                "FaDeValueAsset_0", "fi-fa-formplugin", new Object[0]));
                    }
                    // The next period is needed only for dates. For a current period P with next
                    // period Q: devalueperiod=P, businessdate=end of P, row 0 bizdate=begin of Q,
                    // and the allowed bizdate range runs from begin of P to end of Q.
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);

                    // fall back to the current period when there is no next period
                    if (nextPeriod == null) {
                        nextPeriod = curperiod;
                    }

                    this.getModel().setValue("devalueperiod", curperiod.getPkValue());

                    // business date is the end date of the current period
                    Date endDate = curperiod.getDate("enddate");
                    endDate = DateUtil.stripTime(endDate);
                    this.getModel().setValue("businessdate", endDate);

                    // Row index 0 targets the first changebillentry row of the new bill; other
                    // rows get their bizdate in afterAddRow.
                    this.getModel().setValue("bizdate", nextPeriod.getDate("begindate"), 0);

                    this.setCurrency();

                    this.setBizDateRange(curperiod, nextPeriod);

                } else {
                    model.setValue("devalueperiod", null);
                }
            } catch (Exception exc) {
                // Any failure during derivation, including the KDBizException above, is shown to
                // the user, and the form stays open with whatever values were already set.
                this.getView().showErrorNotification(exc.getMessage());
            } finally {
                // In finally so the base handler still runs after a failure.
                super.afterCreateNewData(e);
            }
        }

    }

    /**
     * Only an enabled main book (enable "1") changes depreuse. A missing or disabled book leaves
     * depreuse as it was.
     */
    private void updateToDepreuse(DynamicObject org) {
        DynamicObject assetBook =
                FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(org.getPkValue());
        if ((null != assetBook) && "1".equals(assetBook.getString("enable"))) {
            this.getModel().setValue("depreuse",
                    assetBook.getDynamicObject("depreuse").getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Each case adds a QFilter to the lookup's list filter, so only matching records are
        // offered. Fields not named in the switch are left unfiltered.
        String f7Name = arg.getProperty().getName();

        DynamicObject assetBookOrg = (DynamicObject) this.getModel().getValue("org");
        ListShowParameter cardF7Param = (ListShowParameter) arg.getFormShowParameter();
        ListFilterParameter listFilterParameter = cardF7Param.getListFilterParameter();

        switch (f7Name) {
            case "org":
                // Offers only the org ids that FaPermissionUtils returns for this page and the
                // fa_asset_devalue entity.
                List<Long> orgIds = FaPermissionUtils
                        .getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_asset_devalue");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
                break;

            // only depreciation usages of audited asset books of the org
            case "depreuse":
                // Collects the depreuse of each audited (status C) asset book of the selected org.
                // If the org has none, the "in" filter gets an empty array.
                DynamicObject[] finCards = FaAssetBookDaoFactory.getInstance()
                        .query(new QFilter[]{new QFilter("org", "=", assetBookOrg.getPkValue()),
                                new QFilter("status", "=", BillStatus.C.toString())});

                Object[] ids = Stream.of(finCards).map(v -> v.getDynamicObject("depreuse").getPkValue()).collect
                        (Collectors.toList())
                        .toArray();
                listFilterParameter.getQFilters().add(new QFilter("id", "in", ids));
                break;

            case "realcard":
                DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
                // A real card can only be chosen after depreuse is set, because the card lookup
                // and later the fin card query both filter by it.
                if (null == depreuse || depreuse.getLong("id") == 0L) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6298\u65e7\u7528\u9014\u3002",
                            "FaDeValueAsset_1", "fi-fa-formplugin", new Object[0]));
                }

                // All three conditions must hold: an audited book for this org and depreuse, with
                // a current period. Otherwise a KDBizException with a localized message is thrown.
                DynamicObject[] fec_Assetbook = FaAssetBookDaoFactory.getInstance()
                        .query(new QFilter[]{new QFilter("org", "=", assetBookOrg.getPkValue()),
                                new QFilter("status", "=", BillStatus.C.toString()),
                                new QFilter("depreuse", "=", depreuse.getPkValue())});
                if (null == fec_Assetbook || fec_Assetbook.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u8d44\u4ea7\u8d26\u7c3f\u51fa\u9519\u3002",
                            "FaDeValueAsset_2", "fi-fa-formplugin", new Object[0]));
                }
                DynamicObject currentPeriod = fec_Assetbook[0].getDynamicObject("curperiod");
                if (null == currentPeriod) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u8d44\u4ea7\u7ec4\u7ec7\u7684\u542f\u7528\u671f\u95f4\u3002",
                            "FaDeValueAsset_3", "fi-fa-formplugin", new Object[0]));
                }
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        String changeProperty = e.getProperty().getName();
        // Only the first change of the change set is used; in the realcard case its row index
        // tells which entry row to update.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject assetBookOrg = (DynamicObject) this.getModel().getValue("org");
        IDataModel model = this.getModel();
        switch (changeProperty) {
            // Repeats the header derivation of afterCreateNewData for the newly chosen depreuse,
            // but leaves row bizdate values alone.
            case "depreuse":
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (null == newValue || newValue.getLong("id") == 0L) {
                    // Clearing depreuse clears devalueperiod, but businessdate, currency and the
                    // bizdate range keep their previous values.
                    this.getModel().setValue("devalueperiod", null);
                } else {
                    DynamicObject[] fec_Assetbook = FaAssetBookDaoFactory.getInstance().query(
                            new QFilter[]{new QFilter("org", "=", assetBookOrg.getPkValue()),
                                    new QFilter("depreuse", "=", newValue.getLong("id"))});
                    DynamicObject curperiod = fec_Assetbook[0].getDynamicObject("curperiod");
                    if (null == curperiod) {
                        throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u201c\u51cf\u503c\u671f\u95f4\u201d\u3002",
                                "FaDeValueAsset_0", "fi-fa-formplugin", new Object[0]));
                    }
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);
                    // fall back to the current period when there is no next period
                    if (nextPeriod == null) {
                        nextPeriod = curperiod;
                    }
                    this.getModel().setValue("devalueperiod", curperiod.getPkValue());

                    // business date is the end date of the current period
                    Date endDate = curperiod.getDate("enddate");
                    endDate = DateUtil.stripTime(endDate);
                    this.getModel().setValue("businessdate", endDate);

                    this.setBizDateRange(curperiod, nextPeriod);
                    this.setCurrency();
                }
                // Runs for both a cleared and a new depreuse. Existing rows reference fin cards of
                // the old usage, so all rows are dropped.
                this.getModel().deleteEntryData("changebillentry");
                break;
            case "org":
                // assetBookOrg was read after the change, so null means the user cleared org. The
                // old value is written back after a tip.
                if (null == assetBookOrg) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u4e3b\u4e1a\u52a1\u7ec4\u7ec7\u4e0d\u5141\u8bb8\u6e05\u7a7a\u3002",
                                    "FaDeValueAsset_4",
                                    "fi-fa-formplugin", new Object[0]));
                    this.getModel().setValue("org", changeData.getOldValue());
                } else {
                    // A new org resets depreuse from that org's main book and then refreshes
                    // currency for the pair.
                    this.updateToDepreuse(assetBookOrg);
                    this.setCurrency();
                }

                break;
            case "realcard":

                // The row index of the changed cell is the entry row whose fincard, networth and
                // accumdevalue are filled below.
                int index = changeData.getRowIndex();
                DynamicObject realCard = (DynamicObject) changeData.getNewValue();

                // A cleared real card blanks only fincard in that row; networth and accumdevalue
                // are left unchanged.
                if (null == realCard || realCard.getLong("id") == 0L) {
                    this.getModel().setValue("fincard", "", index);
                    break;
                }


                DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
                DynamicObject devalueperiod = (DynamicObject) this.getModel().getValue("devalueperiod");

                Date date = (Date) model.getValue("businessdate");
                long orgId = (Long) model.getValue("org_id");

                // Single-element set because the FaUtils checks below take card id sets.
                Set<Long> cardIds = new HashSet<>(1);
                cardIds.add(realCard.getLong("id"));
                // check the business status of the real card
                String msg = FaUtils.checkRealCardBizStatus(cardIds);
                // A non-empty message means the card's business status blocks it. The whole row is
                // reset and the method returns rather than breaking.
                if (!msg.isEmpty()) {
                    model.setValue("realcard", null, index);
                    model.setValue("fincard", null, index);
                    model.setValue("networth", null, index);
                    model.setValue("accumdevalue", null, index);
                    model.setValue("decval", null, index);
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // the real card must be available for a financial change at the business date
                Set<Long> existCards =
                        FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.FIN_CHG,
                                depreuse.getLong("id"));

                // If the returned set lacks the card, the row is reset the same way as above and
                // FaUtils shows the card error.
                if (!existCards.containsAll(cardIds)) {
                    model.setValue("realcard", null, index);
                    model.setValue("fincard", null, index);
                    model.setValue("networth", null, index);
                    model.setValue("accumdevalue", null, index);
                    model.setValue("decval", null, index);
                    FaUtils.showErrorRealCardMsg(1, null, realCard, this.getView());
                    return;
                }



                // financial card valid in the devalue period
                QFilter[] qf = new QFilter[]{
                        new QFilter("realcardmasterid", "=", realCard.getPkValue()),
                        new QFilter("bizperiod", "<=", devalueperiod.getPkValue()),
                        new QFilter("endperiod", ">", devalueperiod.getPkValue()),
                        new QFilter("billstatus", "=", BillStatus.C.toString()),
                        new QFilter("depreuse", "=", depreuse.getPkValue())};
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
                        Fa.join(FaDeValueAsset.selectFields, ","), qf);
                // When no audited version covers the period, the row keeps its previous fincard,
                // networth and accumdevalue.
                if (finCards == null || finCards.length < 1) {
                    return;
                } else {
                    // Only the first matching version is used.
                    this.getModel().setValue("fincard", finCards[0].getPkValue(), changeData.getRowIndex());

                    BigDecimal networth = BigDecimal.ZERO;
                    DynamicObject bizperiodOb = finCards[0].getDynamicObject("bizperiod");
                    // a card changed in the devalue period takes the net worth of its previous version
                    if (bizperiodOb != null && bizperiodOb.getLong("id") == (Long) devalueperiod.getPkValue()) {
                        QFilter assetBookFilter = new QFilter("assetbook", "=", finCards[0].getLong("assetbook_id"));
                        long bizperiod = finCards[0].getLong("bizperiod_id");
                        QFilter endPeriodFilter = new QFilter("endperiod", "=", bizperiod);
                        QFilter numberFilter = new QFilter("number", "=", finCards[0].getString("number"));
                        DynamicObject preFincard = QueryServiceHelper.queryOne("fa_card_fin", "networth",
                                new QFilter[]{assetBookFilter, endPeriodFilter, numberFilter});
                        if (preFincard != null) {
                            networth = preFincard.getBigDecimal("networth");
                        } else {
                            networth = finCards[0].getBigDecimal("networth");
                        }
                    } else {
                        networth = finCards[0].getBigDecimal("networth");
                    }
                    this.getModel().setValue("networth", networth, changeData.getRowIndex());
                    // accumdevalue shows the card's accumulated decval before this bill.
                    this.getModel().setValue("accumdevalue", finCards[0].getBigDecimal("decval"),
                            changeData.getRowIndex());
                }
                break;
            // Recomputed over every row on each change, so the header total stays correct after
            // edits. Example: rows with 100 and 50.5 give decvalsum 150.5.
            case "decval":// sum of the devalue amounts of all rows
                BigDecimal decvalsum = new BigDecimal(0);
                DynamicObjectCollection changebillentry = this.getModel().getEntryEntity("changebillentry");
                for (DynamicObject dynamicObject : changebillentry) {
                    decvalsum = decvalsum.add(dynamicObject.getBigDecimal("decval"));
                }
                this.getModel().setValue("decvalsum", decvalsum);
                break;
            default:
                // Only properties not handled above go to the base handler.
                super.propertyChanged(e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only changebillentry rows get a default; any other entry is ignored.
        if ("changebillentry".equals(entryName)) {
            IDataModel model = this.getModel();
            RowDataEntity[] rows = e.getRowDataEntities();
            DynamicObject devaluePeriod = (DynamicObject) model.getValue("devalueperiod");
            // Without a devalue period there is no date to default to, so new rows keep an empty
            // bizdate.
            if (devaluePeriod == null) {
                return;
            }
            // This looks up the neighbour by period pk, while other methods pass the period
            // object. The fallback to the devalue period matches the others.
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(devaluePeriod.getPkValue(), 1);
            if (nextPeriod == null) {
                nextPeriod = devaluePeriod;
            }
            Date begindate = nextPeriod.getDate("begindate");

            // Every row added in this event gets the same begin date.
            Stream.of(rows).forEach(v -> {
                // new rows default to the begin date of the next period
                int rowIndex = v.getRowIndex();

                model.setValue("bizdate", begindate, rowIndex);
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after a saved bill is bound, recomputing each row's shown networth and accumdevalue
        // from its fincard. Rows without a fincard are skipped.
        DynamicObjectCollection changeBillEntries = this.getModel().getEntryEntity("changebillentry");
        DynamicObject devaluePeriod = (DynamicObject) this.getModel().getValue("devalueperiod");
        for (int i = 0; i < changeBillEntries.size(); i++) {
            DynamicObject changeBillEntry = changeBillEntries.get(i);
            DynamicObject finCard = changeBillEntry.getDynamicObject("fincard");
            if (finCard == null)
                continue;
            DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
            // a card changed in the devalue period gets this month's depreciation added back
            if (bizPeriod != null && bizPeriod.getLong("id") == devaluePeriod.getLong("id")) {
                this.getModel().setValue("networth",
                        finCard.getBigDecimal("networth").add(finCard.getBigDecimal("monthdepre")), i);
            } else {
                this.getModel().setValue("networth", finCard.getBigDecimal("networth"), i);
            }
            // For an audited bill (status "C"), the card's decval already includes this row.
            // Example: card decval 300 and row decval 100 show accumdevalue 200; any other status
            // shows 300.
            Object billstatus = getModel().getValue("billstatus");
            BigDecimal decval = changeBillEntry.getBigDecimal("decval");
            // audited bills already include this devalue in the card's accumulated value
            if ("C".equals(billstatus)) {
                this.getModel().setValue("accumdevalue", finCard.getBigDecimal("decval").subtract(decval), i);
            } else {
                this.getModel().setValue("accumdevalue", finCard.getBigDecimal("decval"), i);
            }
        }
        // The bizdate range is restored from the saved devalue period, read through the bd_period
        // cache.
        if(devaluePeriod!=null) {
            DynamicObject curperiod = BusinessDataServiceHelper.loadSingleFromCache(devaluePeriod.getLong("id"),
                    "bd_period");
            if (null == curperiod) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u201c\u51cf\u503c\u671f\u95f4\u201d\u3002",
                        "FaDeValueAsset_0", "fi-fa-formplugin", new Object[0]));
            }
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);
            // fall back to the current period when there is no next period
            if (nextPeriod == null) {
                nextPeriod = curperiod;
            }
            this.setBizDateRange(curperiod, nextPeriod);
        }
        // The values written during binding are derived, so the form is marked unchanged and does
        // not count them as user edits.
        this.getModel().setDataChanged(false);
        super.afterBindData(e);
    }

    /**
     * Needs both org and depreuse; if either is empty, currency is left as it was.
     */
    private void setCurrency() {
        Object org = this.getModel().getValue("org");
        Object depreuse = this.getModel().getValue("depreuse");
        if (null != org && null != depreuse) {
            QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).getPkValue());
            QFilter depreuseFilter = new QFilter("depreuse", "=",
                    ((DynamicObject) depreuse).getPkValue());
            Map<Object, DynamicObject> booskMap = BusinessDataServiceHelper.loadFromCache(
                    "fa_assetbook", "basecurrency", new QFilter[]{orgFilter, depreuseFilter});
            // Each matching book writes currency in turn, so with several books the last one wins.
            // With no book, currency stays unchanged.
            booskMap.values().stream().forEach(
                    p -> this.getModel().setValue("currency", p.getDynamicObject("basecurrency")));
        }
    }

    // bizdate may range from the begin of the current period to the end of the next period
    private void setBizDateRange(DynamicObject curperiod, DynamicObject nextPeriod) {
        DateEdit bizdateEdit = (DateEdit) this.getControl("bizdate");
        bizdateEdit.setMinDate(curperiod.getDate("begindate"));
        // When nextPeriod fell back to curperiod, the allowed range shrinks to the current period
        // alone.
        Date nextPeriodDate = nextPeriod.getDate("enddate");
        bizdateEdit.setMaxDate(nextPeriodDate);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Rewrites each imported row's realcard reference from a number to a master id before the
        // import binds the rows.
        Map<String, Object> sourceDataMap = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataMap);
        JSONArray entry = sourceData.getJSONArray("changebillentry");
        Set<String> numberSet = new HashSet<>(entry.size());
        // resolve the imported real card numbers to their master ids
        for (Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");
            numberSet.add(realCardNum);
        }
        Map<String, Long> numAndIdMap = new HashMap<>(numberSet.size());
        String selectFields = String.join(", ", "id", "number");
        // The second filter keeps only records whose id equals their masterid, so each number maps
        // to its master record.
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "in", numberSet),
                new QFilter("id", "=", "masterid", true)
        };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            long id = realCard.getLong("id");
            numAndIdMap.put(number, id);
        }
        // Each row's realcard is switched to import by id. A number with no match gets a null id,
        // which initDataAfterImport later reports per row.
        for (Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            realCard.put("importprop", "id");
            realCard.put("id", numAndIdMap.get(realCardNum));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Steps run in order: header and fincard setup, default bizdate, per-row networth and
        // accumdevalue, validation, then status B.
        IDataModel model = this.getModel();
        // Must run first: it sets devalueperiod and each row's fincard, and it throws when org or
        // depreuse is missing.
        this.initDataAfterImport();
        long depreUseId = (long) model.getValue("depreuse_id");
        long orgId = (long) model.getValue("org_id");
        // The fallback date for rows imported without a bizdate is the begin date of the period
        // after the book's current one.
        Date bizDate = this.getDefBizDateByOrgAndDepreUse(orgId, depreUseId);
        if (bizDate == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "\u6839\u636e\u6838\u7b97\u7ec4\u7ec7\u548c\u6298\u65e7\u7528\u9014\u627e\u4e0d\u5230\u8d26\u7c3f\u6216\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5bf9\u5e94\u7684\u4f1a\u8ba1\u671f\u95f4\u672a\u7ef4\u62a4\u3002",
                    "FaDeValueAsset_5", "fi-fa-formplugin",
                    new Object[0]));
        }
        DynamicObject devaluePeriod = (DynamicObject) model.getValue("devalueperiod");
        DynamicObjectCollection entries = (DynamicObjectCollection) model.getValue("changebillentry");
        for (DynamicObject entry : entries) {
            DynamicObject finCard = entry.getDynamicObject("fincard");
            entry.set("fincard", finCard);
            BigDecimal netWorth;
            // a card changed in the devalue period takes the net worth of its previous version
            if (null != finCard.getDynamicObject("bizperiod") && devaluePeriod != null
                    && finCard.getDynamicObject("bizperiod").getLong("id") == devaluePeriod.getLong("id")) {
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
                long bizPeriodId = finCard.getLong("bizperiod_id");
                QFilter endPeriodFilter = new QFilter("endperiod", "=", bizPeriodId);
                QFilter numberFilter = new QFilter("number", "=", finCard.getString("number"));
                DynamicObject preFinCard = QueryServiceHelper.queryOne("fa_card_fin",
                        "networth",
                        new QFilter[]{
                                orgFilter, depreUseFilter, endPeriodFilter, numberFilter
                        }
                );
                if (preFinCard != null) {
                    netWorth = preFinCard.getBigDecimal("networth");
                } else {
                    netWorth = finCard.getBigDecimal("networth");
                }
            } else {
                netWorth = finCard.getBigDecimal("networth");
            }
            entry.set("networth", netWorth);
            // Unlike afterBindData, no row decval is subtracted, because the imported bill is not
            // yet audited.
            entry.set("accumdevalue", finCard.getBigDecimal("decval"));
            // Only empty dates are filled; a bizdate present in the import file is kept.
            if (entry.get("bizdate") == null) {
                entry.set("bizdate", bizDate);
            }
        }
        // The org's enable_sum_mutil_voucher parameter, false when unset, is passed to the
        // validator.
        boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam(
                "enable_sum_mutil_voucher",
                (Long) model.getValue("org_id"), false);
        List<String> errorInfo = AssetDeValueValidator.validateForImport(model.getDataEntity(), enableSumMutilVoucher);
        // All validator messages are joined without a separator into one exception, which rejects
        // the imported bill.
        if (!errorInfo.isEmpty()) {
            String errorMsg = String.join("", errorInfo);
            throw new KDBizException(errorMsg);
        }
        // The bill is saved in status B only after validation passes.
        model.setValue("billstatus", BillStatus.B);
    }

    private Date getDefBizDateByOrgAndDepreUse(long orgId, long depreUseId) {
        // Uses the first asset book for the pair, without filtering on enable or status.
        DynamicObject[] fec_Assetbook = FaAssetBookDaoFactory.getInstance().query(new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId)
        });
        DynamicObject curperiod = fec_Assetbook[0].getDynamicObject("curperiod");
        if (null == curperiod) {
            throw new KDBizException(ResManager.loadKDString(
                    "\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u5f53\u524d\u671f\u95f4\u3002",
                    "FaDeValueAsset_6", "fi-fa-formplugin",
                    new Object[0]
            ));
        }
        DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);

        // fall back to the current period when there is no next period
        if (nextPeriod == null) {
            nextPeriod = curperiod;
        }
        // Returns the begin date of the next period, or of the current period when there is no
        // next one; the caller treats null as an error.
        return nextPeriod.getDate("begindate");
    }

    /**
     * Fills the header and each row's fincard for an imported bill. Every row must resolve to both
     * a real card and a fin card, or the whole import fails naming the row's seq.
     */
    private void initDataAfterImport() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "FaDeValueAsset_7", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject depreUse = (DynamicObject) model.getValue("depreuse");
        if (depreUse == null) {
            throw new KDBizException(ResManager.loadKDString("\u6298\u65e7\u7528\u9014\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "FaDeValueAsset_8", "fi-fa-formplugin",
                    new Object[0]));
        }
        // queryCurrentPeriod already throws when no enabled, audited book exists. This null check
        // covers a book that has no current period.
        DynamicObject currentPeriod = this.queryCurrentPeriod(org.getPkValue(), depreUse.getPkValue());
        if (currentPeriod == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u5f53\u524d\u671f\u95f4\u3002",
                    "FaDeValueAsset_6", "fi-fa-formplugin", new Object[0]));
        }
        model.setValue("devalueperiod", currentPeriod.getPkValue());
        this.setCurrency();

        // business date is the end date of the current period
        Date endDate = currentPeriod.getDate("enddate");
        endDate = DateUtil.stripTime(endDate);
        model.setValue("businessdate", endDate);
        DynamicObjectCollection entry = (DynamicObjectCollection) model.getValue("changebillentry");
        for (DynamicObject row : entry) {
            // seq is one-based; it is used both in the message and, minus one, as the row index.
            // Example: seq 3 writes fincard into row 2.
            int seq = row.getInt("seq");
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b9e\u7269\u5361\u7247\u3002",
                        "FaDeValueAsset_9", "fi-fa-formplugin", new Object[0]), seq));
            }
            // The fin card is found by the real card's number, not its id, within the current
            // period and depreuse.
            DynamicObject finCard = queryFinCard(realCard.getString("number"), currentPeriod.getLong("id"), depreUse.getLong("id"));
            if (finCard == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672a\u627e\u5230\u5bf9\u5e94\u7684\u8d22\u52a1\u5361\u7247\u3002",
                        "FaDeValueAsset_10", "fi-fa-formplugin", new Object[0]), seq));
            }
            model.setValue("fincard", finCard.getPkValue(), seq - 1);
        }
    }

    private DynamicObject queryFinCard(String assetNumber, Long devaluePeriodId, Long depreUseId) {
        // Same period window and status rule as the realcard change: the audited version whose
        // bizperiod <= period < endperiod, for the given depreuse.
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "=", assetNumber),
                new QFilter("bizperiod", "<=", devaluePeriodId),
                new QFilter("endperiod", ">", devaluePeriodId),
                new QFilter("billstatus", "=", BillStatus.C.toString()),
                new QFilter("depreuse", "=", depreUseId)
        };
        return BusinessDataServiceHelper.loadSingle("fa_card_fin", Fa.join(selectFields, ","), filters);
    }

    /**
     * Only an enabled ("1"), audited (status C) book counts. A missing book throws, while a book
     * without curperiod returns null.
     */
    private DynamicObject queryCurrentPeriod(Object orgId, Object depreUseId) {
        String selectFields = "curperiod";
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", BillStatus.C)
        };
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", selectFields, filters);
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u6838\u7b97\u7ec4\u7ec7\u3001\u6298\u65e7\u7528\u9014\u5bf9\u5e94\u7684\u8d44\u4ea7\u8d26\u7c3f\u3002",
                    "FaDeValueAsset_11", "fi-fa-formplugin",
                    new Object[0]));
        }
        return assetBook.getDynamicObject("curperiod");
    }

    /**
     * Fields loaded for fin cards. bizperiod, assetbook and number feed the previous-version
     * lookup, and decval feeds accumdevalue.
     */
    static String[] selectFields = new String[]{"id", "originalval", "netamount", "networth", "monthdepre",
            "monthdeprechg", "preresidualval", "accumdepre", "decval", "currency",
            "depreuse", "bizperiod", "assetbook", "number"};

    /**
     * The same field list as selectFields plus assetcat.
     */
    static String[] selectImportFields = new String[]{"id", "assetcat", "originalval", "netamount", "networth",
            "monthdepre", "monthdeprechg", "preresidualval", "accumdepre", "decval", "currency",
            "depreuse", "bizperiod", "assetbook", "number"};
}
