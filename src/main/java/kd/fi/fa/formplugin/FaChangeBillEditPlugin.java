/*
 * Imports and on-screen edits for an asset change bill: each row of fieldentry names an asset
 * card, a depreciation usage, a field and the value it should take. On the form, a changed
 * after-value of the preset usage amount is cut to a whole number when the financial card has no
 * workload unit. beforeImportData works on the raw JSON rows: it checks the organization, empty
 * after-values, real-card ids and depreciation-usage numbers. afterImportData works on the filled
 * model: it loads real and financial cards, rebuilds realentry/finentry, resolves names or numbers
 * to ids, fills before-values, checks precision, then filters rows and runs the
 * adjust-depreciation and change-item checks. Most failures add a row message and set cancel but
 * let processing go on; a few throw KDBizException or return at once, which skips every later
 * step.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * Stateless apart from the two static lists below; every handler reads and writes only the current
 * form model and the event it is given.
 */
public class FaChangeBillEditPlugin extends AbstractFormPlugin {
    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(FaChangeBillEditPlugin.class);
    /**
     * Property names that may not be changed to empty even when the organization allows empty
     * changes; afterImportData checks each row's property name against this list. It is filled
     * once, when the class loads.
     */
    private static final List<String> mustFields = FaChangeBillUtil.hasMustField();
    private static final String finFields =
            "id,depreuse,realcard,realcardmasterid,currency,basecurrency,finaccountdate,period,assetbook,assetcat,";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the two after-value fields of the preset usage amount are handled; all other
        // property changes only reach the base class.
        if ("m_aft_preusingamount".equals(name) || "o_aft_preusingamount".equals(name)) {
            DynamicObject changeType = (DynamicObject)this.getModel().getValue("changetype");
            // When FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload accepts the bill's change
            // type, fractional amounts are left as entered.
            if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
                this.checkAftPreusingAmount(e);
            }
        }

    }

    /**
     * Works only on the first ChangeData of the event. It picks the financial card that matches
     * the edited field (m_ or o_ prefix), then writes the truncated value back to that same field.
     */
    private void checkAftPreusingAmount(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // A cleared cell arrives here as a null new value.
        BigDecimal newValueBigDecimal = (BigDecimal)changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = changeData.getDataEntity();
        String name = e.getProperty().getName();
        DynamicObject finCardDynObj = null;
        if ("m_aft_preusingamount".equals(name)) {
            finCardDynObj = dataEntity.getDynamicObject("m_fincard");
        }

        if ("o_aft_preusingamount".equals(name)) {
            finCardDynObj = dataEntity.getDynamicObject("o_fincard");
        }

        // No financial card on the row means there is nothing to judge by, so the value is kept.
        if (Objects.isNull(finCardDynObj)) {
            return;
        }
        // Cards that have a workload unit keep their decimals; only cards without one are
        // truncated.
        DynamicObject workLoadUnitDyn = finCardDynObj.getDynamicObject("workloadunit");
        if (Objects.nonNull(workLoadUnitDyn)) {
            return;
        }
        // Scale 0 with RoundingMode.DOWN drops the fraction toward zero, e.g. 12.9 becomes 12 and
        // 3.01 becomes 3. The rewritten value is already whole, so if setting it raises this event
        // again, truncating it again leaves it unchanged.
        newValueBigDecimal = newValueBigDecimal.setScale(0, RoundingMode.DOWN);
        if ("m_aft_preusingamount".equals(name)) {
            model.setValue("m_aft_preusingamount", newValueBigDecimal);
        }

        if ("o_aft_preusingamount".equals(name)) {
            model.setValue("o_aft_preusingamount", newValueBigDecimal);
        }
    }

    /**
     * Runs on the raw source map of one bill before it becomes a model. Row messages use the row's
     * position in fieldentry, and all rows are checked before the import is stopped, so one pass
     * reports every bad row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataTemp = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataTemp);
        // The org node must carry a number; the organization is looked up by that number through
        // the cached bos_org data.
        JSONObject rawOrg = sourceData.getJSONObject("org");
        String orgNumber = (String)rawOrg.get("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                (new QFilter("number", "=", orgNumber)).toArray());
        if (org == null) {
            // A missing organization throws and stops the whole bill, unlike the row checks below,
            // which only collect messages.
            throw new KDBizException(String
                    .format(ResManager.loadKDString("根据编码[%s]找不到组织。", "FaChangeBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgNumber));
        } else {
            List<Long> orgIdList = new ArrayList(1);
            orgIdList.add(org.getLong("id"));
            // The "allow change to empty" system parameter is read per organization; changeNo true
            // means empty after-values are allowed for this org.
            Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
            boolean changeNo = changeEmptyParam.get(org.getLong("id"));
            JSONArray fieldentry = sourceData.getJSONArray("fieldentry");
            Set<String> realNumberSet = new HashSet<>(fieldentry.size());
            // Starts at -1 because it is incremented at the top of the loop, so the first row
            // reports as index 0.
            int index = -1;

            for (Object row : fieldentry) {
                ++index;
                JSONObject jsonObj = new JSONObject((Map)row);
                String assetnumber = jsonObj.getString("assetnumber");
                realNumberSet.add(assetnumber);
                Object aftervalue = jsonObj.get("aftervalue");
                String fieldName = jsonObj.getString("field");
                // With the parameter off, a row whose aftervalue key is absent or null is
                // rejected, e.g. row 3 missing its after-value gets a message at index 3.
                if (!changeNo && aftervalue == null) {
                    e.addCancelMessage(0, index, String.format(ResManager
                            .loadKDString("系统参数“允许变更为空”未开启，%s变更后值不允许为空。", "FaChangeBillEditPlugin_32", "fi-fa-formplugin", new Object[0]), fieldName));
                    e.setCancel(true);
                }
            }

            // Maps asset number to real-card id; a number that occurs on several matching cards
            // keeps the id of the last one returned.
            Map<String, Long> numAndIdMap = new HashMap(realNumberSet.size());
            String selectFields = String.join(", ", "id", "number");
            // The fourth argument true makes masterid a field name rather than a literal, so only
            // rows whose id equals their own masterid pass; deleted cards are left out. This query
            // is not limited to the organization.
            QFilter[] filters = new QFilter[]{new QFilter("number", "in", realNumberSet),
                    new QFilter("id", "=", "masterid", true),
                    new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);

            for (DynamicObject realCard : realCards) {
                String number = realCard.getString("number");
                long id = realCard.getLong("id");
                numAndIdMap.put(number, id);
            }

            Set<String> depreuseNumberSet = new HashSet(8);

            // Second pass over the same rows: it collects depreciation-usage numbers and points
            // each realcard1 reference at the id found for its asset number.
            for (Object object : fieldentry) {
                JSONObject jsonObj = new JSONObject((Map)object);
                if (jsonObj.getJSONObject("depreuse1") != null) {
                    depreuseNumberSet.add(jsonObj.getJSONObject("depreuse1").getString("number"));
                }

                String assetnumber = jsonObj.getString("assetnumber");
                JSONObject realCard1 = jsonObj.getJSONObject("realcard1");
                if (realCard1 != null) {
                    // Tells the import to match realcard1 by id instead of by number. When no card
                    // was found for the asset number, the id put here is null.
                    realCard1.put("importprop", "id");
                    realCard1.put("id", numAndIdMap.get(assetnumber));
                }
            }

            DynamicObjectCollection query = QueryServiceHelper.query("fa_depreuse", "number",
                    new QFilter[]{new QFilter("number", "in", depreuseNumberSet)});
            // Nothing found at all: the message lists every requested number.
            if (query.isEmpty()) {
                e.addCancelMessage(0, 0, String.format(
                        ResManager.loadKDString("根据折旧用途编码%s找不到折旧用途。", "FaChangeBillEditPlugin_1", "fi-fa-formplugin",
                                new Object[0]), depreuseNumberSet));
                e.setCancel(true);
            } else if (query.size() != depreuseNumberSet.size()) {
                depreuseNumberSet.removeAll((Collection)query.stream().map((v) -> {
                    return v.getString("number");
                }).collect(Collectors.toSet()));
                e.addCancelMessage(0, 0, String.format(
                        ResManager.loadKDString("根据折旧用途编码%s找不到折旧用途。", "FaChangeBillEditPlugin_1", "fi-fa-formplugin",
                                new Object[0]), depreuseNumberSet));
                e.setCancel(true);
            }

        }
    }

    /**
     * Runs after the model of one bill is filled from the import. Checks run in a fixed order:
     * bill-level rules, card loading, realentry rebuild, base-data resolution, then a per-row pass
     * that fills before-values and normalizes field names, which the final checks rely on.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        // Imports that carry no importtype option are treated as API calls and get source type
        // code 7.
        boolean isAPI = e.getOption().get("importtype") == null;
        if (isAPI) {
            model.setValue("sourcetype", 7);
        }

        Object pk = model.getDataEntity().getPkValue();
        // If a record with this primary key already exists in fa_change_dept, the import is
        // refused as an update of an existing bill.
        if (QueryServiceHelper.exists("fa_change_dept", pk)) {
            String billno = model.getDataEntity().getString("billno");
            e.addCancelMessage(0, 0, String
                    .format(ResManager.loadKDString("编号%s的变更单不支持更新引入。", "FaChangeBillEditPlugin_2", "fi-fa-formplugin", new Object[0]), billno));
            e.setCancel(true);
        } else {
            DynamicObject org = (DynamicObject)model.getValue("org");
            // Only books of this organization with status C are loaded; their current period's
            // start and end drive the date checks below.
            String fields = Fa.comma(new String[]{"depreuse", "ismainbook", "curperiod", "curperiod.begindate",
                    "curperiod.enddate", "ismainbook"});
            Map<Object, DynamicObject> mainbooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", fields,
                    new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("status", "=", "C")});
            List<Long> orgIdList = new ArrayList(1);
            orgIdList.add(org.getLong("id"));
            Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
            boolean changeNo = changeEmptyParam.get(org.getLong("id"));
            // The imported bill number is dropped, so the number has to come from a code rule; the
            // next check cancels when the organization has no rule.
            model.setValue("billno", (Object)null);
            if (!CodeRuleService.getInstance(model.getDataEntity(), org.getPkValue().toString()).isExistRule()) {
                e.addCancelMessage(0, 0, ResManager
                        .loadKDString("变更单只支持系统编码，请设置编码规则。", "FaChangeBillEditPlugin_3", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
            }

            Date changedate = (Date)model.getValue("changedate");
            boolean isFeatureBusy = false;
            if (changedate == null) {
                e.addCancelMessage(0, 0,
                        ResManager.loadKDString("记账日期不能为空。", "FaChangeBillEditPlugin_4", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                // Each book is compared with the accounting date. On the main book, a date after
                // the current period's end sets isFeatureBusy, which later lets future-period
                // financial cards be loaded. On any book, a date before the current period's start
                // cancels the bill.
                for (Map.Entry<Object, DynamicObject> mainbookEntry : mainbooks.entrySet()) {
                    DynamicObject mainbook = mainbookEntry.getValue();
                    if (mainbook.getBoolean("ismainbook") && changedate.compareTo(mainbook.getDate("curperiod.enddate")) > 0) {
                        isFeatureBusy = true;
                    }

                    if (changedate.compareTo(mainbook.getDate("curperiod.begindate")) < 0) {
                        DynamicObject depreUse = mainbook.getDynamicObject("depreuse");
                        e.addCancelMessage(0, 0, String.format(ResManager
                                .loadKDString("记账日期早于账簿当前期间，不允许操作", "FaChangeBillEditPlugin_5", "fi-fa-formplugin", new Object[0]), depreUse.getString("name")));
                        e.setCancel(true);
                    }
                }
            }

            // The duplicate check runs on the raw field texts, before the per-row pass below
            // rewrites them to entity.property form.
            DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
            this.checkRepeatChangeField(fieldEntries, e);
            Map<String, Boolean> isFutureMap = new HashMap(fieldEntries.size());
            Map<String, Date> bizDateMap = new HashMap(fieldEntries.size());
            // Fills both maps keyed assetnumber_depreuseId; the first row of each key decides its
            // values.
            this.handlerIsFutureAndBizDateMap(fieldEntries, isFutureMap, bizDateMap);
            Set<Object> cardNumberSet = (Set) fieldEntries.stream().map((v) -> {
                return v.get("assetnumber");
            }).collect(Collectors.toSet());
            // Real cards are limited to this organization, to rows whose id equals their masterid,
            // to the imported numbers and to cards that are not deleted.
            QFilter[] filterRCard = new QFilter[]{new QFilter("org", "=", org.getPkValue()),
                    new QFilter("id", "=", "masterid", true), new QFilter("number", "in", cardNumberSet),
                    new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);
            Set<Long> rCardIdSet = new HashSet(cardNumberSet.size());
            HashMap<String, DynamicObject> number_Cards = new HashMap(cardNumberSet.size());

            // number_Cards lets each row find its card by asset number; rCardIdSet limits the
            // financial-card queries to these cards.
            for (DynamicObject rCard : cardRealMap.values()) {
                String rCardNumber = (String)rCard.get("number");
                number_Cards.put(rCardNumber, rCard);
                rCardIdSet.add(rCard.getLong("id"));
            }

            DynamicObjectCollection fieldEntryColl = model.getDataEntity().getDynamicObjectCollection("fieldentry");
            // Depreciation-usage ids of all rows. Only books whose usage appears here are used to
            // load financial cards.
            Set<Long> dePreUseIds = (Set)fieldEntryColl.stream().map((v) -> {
                return v.getDynamicObject("depreuse1").getLong("id");
            }).collect(Collectors.toSet());
            Set<DynamicObject> assetBooks = new HashSet(2);

            for (Map.Entry<Object, DynamicObject> mainBook : mainbooks.entrySet()) {
                Long depUseId = mainBook.getValue().getDynamicObject("depreuse").getLong("id");
                if (dePreUseIds.contains(depUseId)) {
                    assetBooks.add(mainBook.getValue());
                }
            }

            DynamicObject changeType = (DynamicObject)model.getValue("changetype");
            if (changeType == null) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("不存在变更类型。", "FaChangeBillEditPlugin_6", "fi-fa-formplugin",
                        new Object[0]));
                e.setCancel(true);
            } else {
                // Builds the list of financial-card properties the rows change: parseField returns
                // the property and a flag that is true for real-card fields, so those are filtered
                // out. For example, rows on originalval, originalval and preresidualval give
                // "originalval,preresidualval".
                String fCardFields = fieldEntries.stream().map((v) -> {
                    return FaChangeBillUtils.parseField(v.getString("field"), changeType);
                }).filter((tuple) -> {
                    return !tuple.item2;
                }).map((tuple) -> {
                    return tuple.item1.getName();
                }).distinct().collect(Collectors.joining(","));
                String queryFields =
                        "id,depreuse,realcard,realcardmasterid,currency,basecurrency,finaccountdate,period,assetbook,assetcat," +
                                fCardFields;
                // The query also needs number, period, bizperiod, org and depremethod; the
                // depremethod policy check further down depends on these being loaded.
                queryFields = Fa.comma(new String[]{queryFields, "number", "period", "bizperiod", "org", "depremethod"});
                List<DynamicObject> fCards = new LinkedList();

                // Loads, per book, the financial-card versions valid in the book's current period:
                // bizperiod at or before it and endperiod after it.
                for (DynamicObject assetBook : assetBooks) {
                    DynamicObject currentPeriodId = assetBook.getDynamicObject("curperiod");
                    Long assetBookId = assetBook.getLong("id");
                    DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                            new QFilter("bizperiod", "<=", currentPeriodId.getPkValue()),
                            new QFilter("endperiod", ">", currentPeriodId.getPkValue()),
                            new QFilter("assetbook", "=", assetBookId), new QFilter("realcardmasterid", "in", rCardIdSet)});
                    fCards.addAll(Arrays.asList(cards));
                }

                // Master ids of real cards that have a financial card in the current period.
                Set<Long> existFin = new HashSet(fCards.size());

                for (DynamicObject fCard : fCards) {
                    existFin.add(fCard.getLong("realcardmasterid"));
                }

                // Cards without a financial card in the current period may only exist in a future period
                if (isFeatureBusy) {
                    // Real cards without a current-period financial card, e.g. cards {10, 11, 12}
                    // with current versions for 10 and 12 leave {11}.
                    Set<Long> fuFinSet = new HashSet(rCardIdSet.size());
                    fuFinSet.addAll(rCardIdSet);
                    fuFinSet.removeAll(existFin);
                    if (fuFinSet.size() > 0) {
                        Map<Long, String> changeItemID2TopMap = FaChangeBillUtil.getChangeItemMap();
                        BusyTypeDetailEnum busyTypeEnum = FaChangeBillUtil.getChangeTypeDetail4F7(changeType, changeItemID2TopMap);
                        // Future versions are loaded only when the change type resolves to
                        // REAL_CHG. They are the versions that start after the current period and
                        // still have the open end period.
                        if (busyTypeEnum.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
                            for (DynamicObject assetBook : assetBooks) {
                                DynamicObject currentPeriodId = assetBook.getDynamicObject("curperiod");
                                Long assetBookId = assetBook.getLong("id");
                                DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                                        new QFilter("bizperiod", ">", currentPeriodId.getPkValue()),
                                        new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD),
                                        new QFilter("assetbook", "=", assetBookId), new QFilter("realcardmasterid", "in", fuFinSet)});
                                fCards.addAll(Arrays.asList(cards));
                            }
                        }
                    }
                }

                // Keys each financial card as realcardmasterid_depreuseId, e.g. "1001_55". Rows
                // find their card with the same key built from realcard id and depreuse pk; a
                // later card with the same key replaces an earlier one.
                Map<String, DynamicObject> rId_duId2fcardMap = new HashMap(fCards.size());

                for (DynamicObject fCard : fCards) {
                    StringBuilder key = new StringBuilder(fCard.getString("realcardmasterid"));
                    key.append("_");
                    key.append(fCard.getString("depreuse.id"));
                    rId_duId2fcardMap.put(key.toString(), fCard);
                }

                DynamicObjectCollection realEntries = model.getEntryEntity("realentry");
                // realentry is rebuilt from scratch from the loaded financial cards, so anything
                // the import put there is discarded.
                realEntries.clear();
                Map<String, Set<Integer>> cardNum2IndexMap = new HashMap(16);

                // Groups row indexes by asset number so card-level errors can be reported on every
                // row of that card; rows whose number matched no real card are reported here and
                // left out of the map.
                for (int i = 0; i < fieldEntries.size(); ++i) {
                    DynamicObject entry = fieldEntries.get(i);
                    String number = (String)entry.get("assetnumber");
                    if (!number_Cards.containsKey(number)) {
                        e.addCancelMessage(i, 0, String
                                .format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin", new Object[0]), number));
                        e.setCancel(true);
                    } else {
                        Set<Integer> cardIndexSet = cardNum2IndexMap.get(number);
                        if (CollectionUtils.isEmpty(cardIndexSet)) {
                            cardIndexSet = new HashSet(16);
                            cardNum2IndexMap.put(number, cardIndexSet);
                        }

                        cardIndexSet.add(i);
                    }
                }

                Set<Object> rCardAppended = new HashSet(fCards.size());

                // Every financial card belongs to a real card loaded from the rows' numbers, so
                // its number has an entry in cardNum2IndexMap.
                for (DynamicObject fCard : fCards) {
                    DynamicObject realcard = fCard.getDynamicObject("realcard");
                    String assetNum = realcard.getString("number");
                    Set<Integer> cardIndexSet = cardNum2IndexMap.get(assetNum);
                    // The card must be audited (billstatus C) and its bizstatus must be READY;
                    // each failure is reported on every row of that card.
                    if (!"C".equals(realcard.get("billstatus"))) {
                        for (Integer index : cardIndexSet) {
                            e.addCancelMessage(index, 0,
                                    String.format(ResManager.loadKDString("资产卡片 %s 未审核。", "FaChangeBillEditPlugin_8", "fi-fa-formplugin", new Object[0]), assetNum));
                        }

                        e.setCancel(true);
                    }

                    if (!"READY".equals(realcard.get("bizstatus"))) {
                        for (Integer index : cardIndexSet) {
                            e.addCancelMessage(index, 0, String
                                    .format(ResManager.loadKDString("资产卡片 %s 未就绪。", "FaChangeBillEditPlugin_9", "fi-fa-formplugin", new Object[0]), assetNum));
                        }

                        e.setCancel(true);
                    }

                    Object rCardPk = realcard.getPkValue();
                    DynamicObject realEntry;
                    // One realentry per real card: Set.add returns false on a repeat, and then the
                    // existing row for that card is found and reused, so a card with two books
                    // gets two finentry rows under one realentry.
                    if (rCardAppended.add(rCardPk)) {
                        realEntry = realEntries.addNew();
                        realEntry.set("realcard", realcard);
                    } else {
                        realEntry = realEntries.stream().filter((v) -> {
                            return v.get("realcard.id").equals(rCardPk);
                        }).findFirst().get();
                    }

                    DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                    DynamicObject finEntry = finEntries.addNew();
                    finEntry.set("depreuse", fCard.get("depreuse"));
                    finEntry.set("currency", fCard.get("currency"));
                    finEntry.set("fincard", fCard);
                    // isadjustdepre and bizdate come from the first row with the same
                    // assetnumber_depreuseId key, e.g. "FA001_55". With no such row both are set
                    // to null.
                    DynamicObject depreuse = fCard.getDynamicObject("depreuse");
                    if (depreuse != null) {
                        StringBuilder key = new StringBuilder(assetNum);
                        key.append("_");
                        key.append(depreuse.getLong("id"));
                        finEntry.set("isadjustdepre", isFutureMap.get(key.toString()));
                        finEntry.set("bizdate", bizDateMap.get(key.toString()));
                    }
                }

                // Lookup maps for the passes below. The Cn maps are keyed by the field text as
                // imported, the En maps by property name. The IndexSet maps record which rows used
                // a value so that duplicate-match messages land on those rows.
                Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldCnName2tuple = new HashMap();
                Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldEnName2tuple = new HashMap();
                Map<String, Set<String>> changeFieldEnName2value = new HashMap();
                Map<String, String> itemClassTypeMap = new HashMap();
                Map<Integer, DynamicObject> index2ItemClassEntryMap = new HashMap(16);
                Map<String, Set<Integer>> basePropFieldVal2IndexSet = new HashMap(16);
                int index = -1;

                // First classification pass. Item-class type rows get their entity id resolved,
                // item-class rows are set aside by index because their type may come from another
                // row, and plain base-data rows have their values grouped by property.
                for (DynamicObject entry : fieldEntries) {
                    ++index;
                    String field = entry.getString("field");
                    Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field, changeType);
                    IDataEntityProperty prop = fieldTuple.item1;
                    // Each distinct field text is parsed once; the first row for a field supplies
                    // the tuple used for all its rows.
                    if (changeFieldCnName2tuple.get(field) == null) {
                        changeFieldCnName2tuple.put(field, fieldTuple);
                        changeFieldEnName2tuple.put(prop.getName(), fieldTuple);
                    }

                    if (prop instanceof ItemClassTypeProp) {
                        String cellValue = entry.getString("aftervalue");
                        // Empty values are skipped, and so are values already resolved by an
                        // earlier row.
                        if (StringUtils.isNotEmpty(cellValue) && !itemClassTypeMap.containsKey(cellValue)) {
                            // A value that is not itself an entity id is read as "name(entityId)".
                            // A full-width bracket is turned into an ASCII one, then the text
                            // between the last "(" and the final character is taken, e.g.
                            // "Type（abc_entity）" gives "abc_entity". The mapping is kept only if
                            // that entity exists.
                            if (!QueryServiceHelper.exists("bos_entityobject", cellValue)) {
                                // value given as "name(entityId)", possibly with a full-width bracket
                                cellValue = cellValue.replaceAll("（", "(");
                                int left = cellValue.lastIndexOf("(");
                                String baseEntityId = cellValue.substring(left + 1, cellValue.length() - 1);
                                if (QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                                    itemClassTypeMap.put(entry.getString("aftervalue"), baseEntityId);
                                }
                            } else {
                                itemClassTypeMap.put(cellValue, cellValue);
                            }
                        }
                    } else if (prop instanceof ItemClassProp) {
                        index2ItemClassEntryMap.put(index, entry);
                    } else if (prop instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp)prop;
                        String enName = basedataProp.getName();
                        Set<String> cnValue = changeFieldEnName2value.get(enName);
                        if (cnValue == null) {
                            cnValue = new HashSet();
                            cnValue.add(entry.getString("aftervalue"));
                            changeFieldEnName2value.put(enName, cnValue);
                        } else {
                            cnValue.add(entry.getString("aftervalue"));
                        }

                        // Row indexes per "property_value", e.g. "headusedept_Finance" may map to
                        // {2, 5}; duplicate-match messages are sent to these rows.
                        String mapKey = enName + "_" + entry.getString("aftervalue");
                        Set<Integer> indexSet = basePropFieldVal2IndexSet.get(mapKey);
                        if (!basePropFieldVal2IndexSet.containsKey(mapKey)) {
                            indexSet = new HashSet();
                            basePropFieldVal2IndexSet.put(mapKey, indexSet);
                        }

                        indexSet.add(index);
                    }
                }

                Map<String, Set<String>> itemClassEntityMap = new HashMap();
                Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet = new HashMap();
                // Maps each item-class row's key (assetnumber-depreuseId-typeProperty) to the
                // base-data entity its value belongs to.
                Map<String, String> entryItemClassTypeEntity = new HashMap(index2ItemClassEntryMap.size(), 1.0F);

                // Works out, for each item-class row, which entity its after-value must be looked
                // up in. Rows whose type cannot be found cancel the import.
                for (Map.Entry<Integer, DynamicObject> mapEntry : index2ItemClassEntryMap.entrySet()) {
                    int indexOfEntry = mapEntry.getKey();
                    DynamicObject entry = mapEntry.getValue();
                    String field = entry.getString("field");
                    // The single-argument parseField is used here, without the change type.
                    Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                    IDataEntityProperty prop = fieldTuple.item1;
                    if (!(prop instanceof ItemClassProp)) {
                        continue;
                    }

                    ItemClassProp itemClassProp = (ItemClassProp)prop;
                    String typePropName = itemClassProp.getTypePropName();
                    String baseEntityId = "";
                    // Key built from this row's card, usage and type property, e.g.
                    // "FA001-55-payeetype".
                    String key = genItemClassMapKey(entry, typePropName, false);

                    // Looks for a row on the same card and usage whose own property is the type
                    // property. That row's key is built from its property name, so
                    // "FA001-55-payeetype" matches, and its resolved entity id is used.
                    for (DynamicObject cpFieldEntry : fieldEntries) {
                        String cpField = cpFieldEntry.getString("field");
                        Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                        IDataEntityProperty cpProp = cpFieldTuple.item1;
                        String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                        if (cpKey.equals(key)) {
                            baseEntityId = itemClassTypeMap.get(cpFieldEntry.getString("aftervalue"));
                            break;
                        }
                    }

                    // no type change in this import, take the type from the card itself
                    if (StringUtils.isEmpty(baseEntityId)) {
                        // A row whose card or financial card cannot be found is skipped without a
                        // message; it is reported at the real-card or financial-card lookup
                        // instead.
                        String number = (String)entry.get("assetnumber");
                        DynamicObject realCard = number_Cards.get(number);
                        if (realCard == null) {
                            continue;
                        }
                        // The item-class property's parent entity shows where the current type is
                        // stored: on the real card, or on the financial card for this row's usage.
                        String billName = itemClassProp.getParent().getExtendName();
                        if ("fa_card_real".equals(billName)) {
                            baseEntityId = realCard.getString(typePropName);
                        } else {
                            StringBuilder cardKey = new StringBuilder(realCard.getString("id"));
                            cardKey.append("_");
                            cardKey.append(entry.getString("depreuse1.id"));
                            DynamicObject finCard = rId_duId2fcardMap.get(cardKey.toString());
                            if (finCard == null) {
                                continue;
                            }
                            baseEntityId = finCard.getString(typePropName);
                        }
                    }

                    // Without an entity the value cannot be resolved. This cancels the bill and
                    // leaves the whole handler, so no later step runs.
                    if (StringUtils.isEmpty(baseEntityId)) {
                        e.addCancelMessage(indexOfEntry, 0, ResManager
                                .loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。", "FaChangeBillEditPlugin_10", "fi-fa-formplugin", new Object[]{field}));
                        e.setCancel(true);
                        return;
                    }

                    entryItemClassTypeEntity.put(key, baseEntityId);
                    if (itemClassEntityMap.containsKey(baseEntityId)) {
                        itemClassEntityMap.get(baseEntityId).add(entry.getString("aftervalue"));
                    } else {
                        Set<String> cnValue = new HashSet();
                        cnValue.add(entry.getString("aftervalue"));
                        itemClassEntityMap.put(baseEntityId, cnValue);
                    }

                    // Row indexes per "entityId#value", the same key form used to store resolved
                    // ids below.
                    String mapKey = baseEntityId + "#" + entry.getString("aftervalue");
                    Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(mapKey);
                    if (!itemClassEntityIdVal2IndexSet.containsKey(mapKey)) {
                        indexSet = new HashSet();
                        itemClassEntityIdVal2IndexSet.put(mapKey, indexSet);
                    }

                    indexSet.add(indexOfEntry);
                }

                Map<String, String> itemClassCnName_CnValueid = new HashMap();

                // One query per entity, limited to base data the organization may use, and
                // matching either name or number. Name matches are checked first, so a record
                // whose name and number are both imported is stored only under its name.
                for (Map.Entry<String, Set<String>> entry : itemClassEntityMap.entrySet()) {
                    String entityId = entry.getKey();
                    Set<String> fieldValueList =
                            (Set<String>)((Set)entry.getValue()).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    DynamicObjectCollection dobjList = QueryServiceHelper.query(entityId, "id,number,name",
                            new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entityId, org.getLong("id")),
                                    new QFilter("name", "in", fieldValueList.toArray())
                                            .or(new QFilter("number", "in", fieldValueList.toArray()))});

                    for (DynamicObject dobj : dobjList) {
                        String name = dobj.getString("name");
                        String number = dobj.getString("number");
                        if (fieldValueList.contains(name)) {
                            String key = entityId + "#" + name;
                            // A second record with the same name in the same entity makes the
                            // value ambiguous. Every row that used it gets a message telling the
                            // user to import the number instead; the id stored is the last one
                            // returned.
                            if (itemClassCnName_CnValueid.get(key) != null) {
                                Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(key);

                                for (Integer valIndex : indexSet) {
                                    e.addCancelMessage(valIndex, 0, String
                                            .format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。", "FaChangeBillEditPlugin_11",
                                                    "fi-fa-formplugin", new Object[0]), name, entityId));
                                }

                                e.setCancel(Boolean.TRUE);
                            }

                            itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                        } else if (fieldValueList.contains(number)) {
                            String key = entityId + "#" + number;
                            // Same rule for numbers: an ambiguous number is reported with a
                            // message asking for the name instead.
                            if (itemClassCnName_CnValueid.get(key) != null) {
                                Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(key);

                                for (Integer valIndex : indexSet) {
                                    e.addCancelMessage(valIndex, 0, String
                                            .format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。", "FaChangeBillEditPlugin_12",
                                                    "fi-fa-formplugin", new Object[0]), number, entityId));
                                }

                                e.setCancel(Boolean.TRUE);
                            }

                            itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                        }
                    }
                }

                // Replaces each item-class after-value with its resolved id, or "0" when none was
                // found. Rows skipped above have no entity id, so their key starts with "null#",
                // the lookup misses, and they get "0".
                for (Map.Entry<Integer, DynamicObject> mapEntry : index2ItemClassEntryMap.entrySet()) {
                    DynamicObject entry = mapEntry.getValue();
                    String field = entry.getString("field");
                    Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                    IDataEntityProperty prop = fieldTuple.item1;
                    ItemClassProp itemClassProp = (ItemClassProp)prop;
                    String typePropName = itemClassProp.getTypePropName();
                    String key = genItemClassMapKey(entry, typePropName, false);
                    String entityId = entryItemClassTypeEntity.get(key);
                    String baseDataId = itemClassCnName_CnValueid.get(entityId + "#" + entry.getString("aftervalue"));
                    if (StringUtils.isNotEmpty(baseDataId)) {
                        entry.set("aftervalue", baseDataId);
                    } else {
                        entry.set("aftervalue", String.valueOf(0));
                    }
                }

                Map<String, String> fieldCnName_CnValue2id = new HashMap();

                // Resolves plain base-data values. The entity is the property's complex type and
                // the org filter matches the one used for item classes. Keys are "property_value",
                // the same form parseValue later looks up.
                for (Map.Entry<String, Set<String>> entity : changeFieldEnName2value.entrySet()) {
                    String enName = entity.getKey();
                    Set<String> fieldValueList =
                            (Set<String>)((Set)entity.getValue()).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldEnName2tuple.get(enName);
                    IDataEntityProperty prop = fieldTuple.item1;
                    String entityName = "";
                    if (!(prop instanceof ItemClassProp)) {
                        BasedataProp basedataProp = (BasedataProp)prop;
                        DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                        entityName = type.getName();
                        DynamicObjectCollection dobjList = QueryServiceHelper.query(entityName, "id,number,name",
                                new QFilter[]{BaseDataServiceHelper
                                        .getBaseDataFilter(entityName, org.getLong("id")), new QFilter("name", "in",
                                        fieldValueList.toArray()).or(new QFilter("number", "in", fieldValueList.toArray()))});

                        for (DynamicObject dobj : dobjList) {
                            String name = dobj.getString("name");
                            String number = dobj.getString("number");
                            if (fieldValueList.contains(name)) {
                                String key = enName + "_" + name;
                                if (fieldCnName_CnValue2id.get(key) != null) {
                                    Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);

                                    for (Integer valIndex : indexSet) {
                                        e.addCancelMessage(valIndex, 0, String
                                                .format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。", "FaChangeBillEditPlugin_11",
                                                        "fi-fa-formplugin", new Object[0]), name, entityName));
                                    }

                                    e.setCancel(Boolean.TRUE);
                                }

                                fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                            } else if (fieldValueList.contains(number)) {
                                String key = enName + "_" + number;
                                if (fieldCnName_CnValue2id.get(key) != null) {
                                    Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);

                                    for (Integer valIndex : indexSet) {
                                        e.addCancelMessage(valIndex, 0, String
                                                .format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。", "FaChangeBillEditPlugin_12",
                                                        "fi-fa-formplugin", new Object[0]), number, entityName));
                                    }

                                    e.setCancel(Boolean.TRUE);
                                }

                                fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                            }
                        }
                    }
                }

                Set<Object> changeItemsPK = new HashSet();
                // Change items of both card topics are loaded; an empty result ends the import
                // with the "change item data" message at the end of this block.
                QFilter qFilter = new QFilter("topic", "in", new String[]{"fa_card_real", "fa_card_fin"});
                DynamicObject[] dbChangeItems =
                        BusinessDataServiceHelper.load("fa_change_item", "id,number,topic", new QFilter[]{qFilter});
                if (dbChangeItems != null && dbChangeItems.length != 0) {
                    Map<String, Object> dbChangeItemsMap = new HashMap(dbChangeItems.length, 1.0F);

                    for (DynamicObject item : dbChangeItems) {
                        // Keyed "topic:number", e.g. "fa_card_fin:originalval", which is the form
                        // the per-row pass builds from prefix and property name.
                        String key = item.getString("topic") + ":" + item.getString("number");
                        dbChangeItemsMap.put(key, item.getPkValue());
                    }

                    DynamicObjectCollection changeItemMaps =
                            QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[0]);
                    // Card change items that appear in the fa_change_map mapping; on cards sourced
                    // from lease contracts, these items are refused below.
                    Set<Object> cardChangeMapItems = (Set)changeItemMaps.stream().map((t) -> {
                        return t.get("cardchgitem");
                    }).collect(Collectors.toSet());
                    int i = -1;
                    Map<String, Object> unitMap = new HashMap(fieldEntries.size());
                    // Rows marked true here are kept by the final row filter and skipped by the
                    // quantity-precision pass.
                    Map<Integer, Boolean> mustFieldEmptyMap = new HashMap(fieldEntries.size());
                    // Enabled measurement units, used to check imported workload units by number
                    // or name.
                    Map<Object, DynamicObject> enableUnitMap = BusinessDataServiceHelper
                            .loadFromCache("bd_measureunits", Fa.comma(new String[]{"number", "name"}),
                                    new QFilter[]{new QFilter("enable", "=", true)});

                    // Main per-row pass. It normalizes the field name, runs the value and rule
                    // checks, collects change items, resolves before- and after-values and gathers
                    // units for the precision pass. A row with a message usually continues; a
                    // missing financial card returns at once.
                    for (DynamicObject entry : fieldEntries) {
                        ++i;
                        String field = entry.getString("field");
                        String relatedMaterielKey = "";
                        // Every field text was registered in the classification pass, so this
                        // lookup finds its tuple.
                        Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldCnName2tuple.get(field);
                        IDataEntityProperty prop = fieldTuple.item1;
                        boolean isRealProp = fieldTuple.item2;
                        String prefix = isRealProp ? "fa_card_real" : "fa_card_fin";
                        // Rewrites field to entity.property form, e.g. "fa_card_fin.originalval".
                        // The precision pass, the row filter, checkAdjustDepre and
                        // checkChangeItems all expect this form; the local field keeps the
                        // original text for messages.
                        entry.set("field", prefix + "." + prop.getName());
                        model.setValue("changetype", changeType);
                        Object beforeValue = null;
                        DynamicObject realcard = number_Cards.get(entry.get("assetnumber"));
                        String aftValue = entry.getString("aftervalue");
                        // An empty usage amount becomes 0, so checkafterData can parse it.
                        // aftValue still holds the original empty text for the checks that follow.
                        if ("preusingamount".equals(prop.getName()) && StringUtils.isEmpty(aftValue)) {
                            entry.set("aftervalue", 0);
                        }

                        // Throws KDBizException on a bad value, which stops the whole import
                        // rather than adding a row message.
                        this.checkafterData(prop.getName(), entry.getString("aftervalue"));
                        // An unknown or disabled unit gets a row message, and its after-value is
                        // set to 0 so later steps have a number; the rest of the row is skipped.
                        if ("workloadunit".equals(prop.getName()) && !this.checkUnitEnable(aftValue, enableUnitMap)) {
                            e.addCancelMessage(i, 0, String
                                    .format(ResManager.loadKDString("引入时找不到编码或名称为%s的计量单位。", "FaChangeBillEditPlugin_39",
                                            "fi-fa-formplugin", new Object[0]), aftValue));
                            e.setCancel(Boolean.TRUE);
                            entry.set("aftervalue", 0L);
                            continue;
                        }

                        // Unknown asset numbers were already reported in the grouping loop above;
                        // marking the row keeps it through the final filter and out of the
                        // precision pass.
                        if (realcard == null) {
                            mustFieldEmptyMap.put(i, true);
                            continue;
                        }

                        entry.set("realcard1", realcard.get("id"));
                        model.setValue("realcard1", realcard.get("id"), i);
                        String disPlayName = prop.getDisplayName().getLocaleValue();
                        // When empty changes are allowed, properties listed in mustFields may
                        // still not be emptied; such a row is marked and skipped.
                        if (changeNo) {
                            boolean exitMustEmpty = mustFields.contains(prop.getName()) && FaChangeBillUtil
                                    .checkEmptyField(aftValue);
                            if (exitMustEmpty) {
                                mustFieldEmptyMap.put(i, true);
                                e.addCancelMessage(i, 0, String
                                        .format(ResManager.loadKDString("必录字段%s不允许变更为空。", "FaChangeBillEditPlugin_33",
                                                "fi-fa-formplugin", new Object[0]), disPlayName));
                                e.setCancel(Boolean.TRUE);
                                continue;
                            }
                        }

                        // Collects the change item of this field for the bill's changeitem list.
                        // Quantity fields also bring in their related unit's item, and item-class
                        // fields bring in their type property's item, so the two are changed
                        // together.
                        Object bChangeItemPK = dbChangeItemsMap.get(prefix + ":" + prop.getName());
                        if (bChangeItemPK != null) {
                            changeItemsPK.add(bChangeItemPK);
                        }

                        if (prop instanceof QtyProp) {
                            QtyProp qtyProp = (QtyProp)prop;
                            relatedMaterielKey = qtyProp.getRelatedUnit();
                            Object relChangeItemPK = dbChangeItemsMap.get(prefix + ":" + relatedMaterielKey);
                            if (relChangeItemPK != null) {
                                changeItemsPK.add(relChangeItemPK);
                            }
                        } else if (prop instanceof ItemClassProp) {
                            ItemClassProp itemClassProp = (ItemClassProp)prop;
                            String typePropName = itemClassProp.getTypePropName();
                            Object relChangeItemPK = dbChangeItemsMap.get(prefix + ":" + typePropName);
                            if (relChangeItemPK != null) {
                                changeItemsPK.add(relChangeItemPK);
                            }
                        }

                        String sourceFlag = realcard.getString("sourceflag");
                        // On cards whose source flag is LEASECONTRACT or INITLEASECONTRACT, items
                        // in the fa_change_map mapping are refused; the row is still processed
                        // further so other checks can add their messages.
                        if (("LEASECONTRACT".equalsIgnoreCase(sourceFlag) || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag)) &&
                                cardChangeMapItems.contains(bChangeItemPK)) {
                            e.addCancelMessage(i, 0, String
                                    .format(ResManager.loadKDString("资产%1$s的%2$s需要通过租赁变更进行变更。",
                                            "FaChangeBillEditPlugin_14", "fi-fa-formplugin", new Object[0]),
                                            realcard.getString("number"), field));
                            e.setCancel(Boolean.TRUE);
                        }

                        DynamicObject depreuse = (DynamicObject)entry.get("depreuse1");
                        // Key realCardId_depreusePk, the same form used to build
                        // rId_duId2fcardMap.
                        StringBuilder rid_duid_key = new StringBuilder(realcard.getString("id"));
                        rid_duid_key.append("_");
                        rid_duid_key.append(depreuse.getPkValue());
                        DynamicObject fCard = rId_duId2fcardMap.get(rid_duid_key.toString());
                        if (fCard != null) {
                            entry.set("fincard1", fCard);
                            entry.set("currency1", fCard.get("currency"));
                            entry.set("basecurrency1", fCard.get("basecurrency"));
                            // When empty changes are allowed and the book-and-category policy has
                            // nodepre false, depremethod may not be emptied and the usage amount
                            // may not be 0. This also catches an empty amount, since it was turned
                            // into 0 above.
                            if (changeNo) {
                                long assetBookId = fCard.getLong(Fa.id("assetbook"));
                                long assetCatId = fCard.getLong(Fa.id("assetcat"));
                                DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
                                if (policyEntry != null) {
                                    boolean noDepre = policyEntry.getBoolean("nodepre");
                                    if (!noDepre) {
                                        boolean noDepreAndEmpty =
                                                "depremethod".equals(prop.getName()) && Boolean.TRUE.equals(FaChangeBillUtil
                                                        .checkEmptyField(aftValue)) ||
                                                        "preusingamount".equals(prop.getName()) &&
                                                                BigDecimal.ZERO.compareTo(entry.getBigDecimal("aftervalue")) == 0;
                                        if (noDepreAndEmpty) {
                                            mustFieldEmptyMap.put(i, true);
                                            e.addCancelMessage(i, 0, String
                                                    .format(ResManager.loadKDString("卡片需计提，%s不允许变更为空。",
                                                            "FaChangeBillEditPlugin_34", "fi-fa-formplugin",
                                                            new Object[0]), disPlayName));
                                            e.setCancel(Boolean.TRUE);
                                            continue;
                                        }
                                    }
                                }
                            }

                            // The before-value comes from the card that holds the property. Base
                            // data becomes its pk as text, a Timestamp becomes yyyy-MM-dd text,
                            // and a quantity's current unit is stored under
                            // "bef"+unitProperty+realCardId, e.g. "befunit1001".
                            if (isRealProp) {
                                beforeValue = prop.getValue(realcard);
                                if (beforeValue instanceof DynamicObject) {
                                    beforeValue = ((DynamicObject)beforeValue).getPkValue().toString();
                                }

                                if (beforeValue instanceof Timestamp) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    beforeValue = sdf.format(beforeValue);
                                }

                                if (StringUtils.isNotEmpty(relatedMaterielKey)) {
                                    unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"),
                                            realcard.get(relatedMaterielKey));
                                }
                            } else {
                                beforeValue = prop.getValue(fCard);
                                if (beforeValue instanceof DynamicObject) {
                                    beforeValue = ((DynamicObject)beforeValue).getPkValue().toString();
                                }

                                if (beforeValue instanceof Timestamp) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    beforeValue = sdf.format(beforeValue);
                                }

                                if (StringUtils.isNotEmpty(relatedMaterielKey)) {
                                    unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"),
                                            fCard.get(relatedMaterielKey));
                                }
                            }

                            // Base data with no current value is stored as 0, which matches how
                            // empty base-data after-values are resolved in parseValue.
                            if (prop instanceof BasedataProp && beforeValue == null) {
                                beforeValue = 0L;
                            }

                            // toPlainString avoids exponent form, e.g. 1.5E+3 is stored as "1500".
                            if (beforeValue instanceof BigDecimal) {
                                beforeValue = ((BigDecimal)beforeValue).toPlainString();
                            }

                            entry.set("beforevalue", beforeValue);
                            // Item-class values already hold resolved ids; every other kind is
                            // resolved through parseValue, which may throw and stop the import.
                            if (prop instanceof ItemClassProp) {
                                String afterValue = this.parseValue(entry.getString("aftervalue"), prop, itemClassCnName_CnValueid);
                                entry.set("aftervalue", afterValue);
                            } else {
                                String afterValue = this.parseValue(entry.getString("aftervalue"), prop, fieldCnName_CnValue2id);
                                entry.set("aftervalue", afterValue);
                            }

                            // An amount's precision comes from the currency its control property
                            // names. The check rounds the value up to that scale and compares
                            // numerically: with precision 2, 10.125 becomes 10.13 and fails, while
                            // 10.10 passes. A missing currency throws.
                            if (prop instanceof AmountProp) {
                                if (((AmountProp)prop).getControlPropName().equals("basecurrency")) {
                                    DynamicObject baseCurrencyDy = entry.getDynamicObject("basecurrency1");
                                    if (baseCurrencyDy == null) {
                                        throw new KDBizException(String
                                                .format(ResManager.loadKDString("资产：%s本位币不存在。",
                                                        "FaChangeBillEditPlugin_16", "fi-fa-formplugin",
                                                        new Object[0]), realcard.get("number")));
                                    } else {
                                        int amtPrecision = baseCurrencyDy.getInt("amtprecision");
                                        BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                                        if (afterValue.compareTo(afterValue.setScale(amtPrecision, BigDecimal.ROUND_UP)) != 0) {
                                            addCancelMessage(e, i, String
                                                    .format(ResManager.loadKDString("%s：变更后的金额精度超过本位币精度，引入失败。",
                                                            "FaChangeBillEditPlugin_17", "fi-fa-formplugin",
                                                            new Object[0]), field));
                                        }
                                    }
                                }

                                if (((AmountProp)prop).getControlPropName().equals("currency")) {
                                    DynamicObject currencyDy = entry.getDynamicObject("currency1");
                                    if (currencyDy == null) {
                                        throw new KDBizException(String
                                                .format(ResManager.loadKDString("资产：%s币别不存在。",
                                                        "FaChangeBillEditPlugin_18", "fi-fa-formplugin",
                                                        new Object[0]), realcard.get("number")));
                                    } else {
                                        int amtPrecision = currencyDy.getInt("amtprecision");
                                        BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                                        if (afterValue.compareTo(afterValue.setScale(amtPrecision, BigDecimal.ROUND_UP)) != 0) {
                                            addCancelMessage(e, i, String
                                                    .format(ResManager.loadKDString("%s：变更后的金额精度超过币别精度，引入失败。",
                                                            "FaChangeBillEditPlugin_19", "fi-fa-formplugin",
                                                            new Object[0]), field));
                                        }
                                    }
                                }
                            }

                            // Compares against the normalized field name set above; the new using
                            // department must fall within what FaAssetUnitAndUseDeptUnits allows
                            // for the card's asset unit.
                            if ("fa_card_real.headusedept".equals(entry.get("field"))) {
                                DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
                                boolean checkResult = FaAssetUnitAndUseDeptUnits
                                        .checkUseDeptByAssetUnit(org, assetUnit, entry.getLong("aftervalue"));
                                if (!checkResult) {
                                    e.addCancelMessage(i, 0, String
                                            .format(ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内",
                                                    "FaChangeBillEditPlugin_20", "fi-fa-formplugin", new Object[0]),
                                                    realcard.get("number")));
                                    e.setCancel(Boolean.TRUE);
                                }
                            }

                            // The new unit id is stored under "aft"+property+realCardId, e.g.
                            // "aftunit1001", for the precision pass.
                            if (prop instanceof UnitProp) {
                                unitMap.put("aft" + prop.getName() + realcard.getString("id"),
                                        entry.getLong("aftervalue"));
                            }
                        } else {
                            // A row without a financial card cancels and leaves the handler at
                            // once. Later rows, unit precision, the row filter, the final checks
                            // and the changeitem value are all skipped.
                            e.addCancelMessage(i, 0,
                                    ResManager.loadKDString("找不到对应的财务卡片。", "FaChangeBillEditPlugin_15",
                                            "fi-fa-formplugin", new Object[0]));
                            e.setCancel(Boolean.TRUE);
                            return;
                        }
                    }

                    // replace the collected unit ids by the unit objects holding their precision
                    Set<Object> unitIds = unitMap.values().stream().filter(Long.class::isInstance).collect(Collectors.toSet());
                    if (!unitIds.isEmpty()) {
                        Map<Object, DynamicObject> unitDynMap = (Map)QueryServiceHelper
                                .query("bd_measureunits",
                                        Fa.comma(new String[]{"id", "precision", "precisionaccount"}),
                                        new QFilter[]{new QFilter("id", "in", unitIds)}).stream()
                                .collect(Collectors.toMap((v) -> {
                                    return v.get("id");
                                }, (v) -> {
                                    return v;
                                }));

                        for (Map.Entry<String, Object> entry : unitMap.entrySet()) {
                            if (unitDynMap.containsKey(entry.getValue())) {
                                entry.setValue(unitDynMap.get(entry.getValue()));
                            }
                        }
                    }

                    // Quantity precision pass over the normalized field names; a name without
                    // exactly one dot is skipped.
                    i = -1;

                    for (DynamicObject fieldEntry : fieldEntries) {
                        ++i;
                        String field = fieldEntry.getString("field");
                        String[] splits = field.split("\\.");
                        if (splits.length != 2) {
                            continue;
                        }

                        String entityName = splits[0];
                        String fieldName = splits[1];
                        DynamicProperty prop = EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
                        // Rows marked in mustFieldEmptyMap are skipped. The before-quantity is
                        // rounded to its unit's precision; RoundingMode.valueOf(int) maps the
                        // stored number to the legacy BigDecimal rounding constants, e.g.
                        // precision 2 with mode 4 (HALF_UP) turns 3.456 into 3.46.
                        if (!Boolean.TRUE.equals(mustFieldEmptyMap.get(i)) && prop instanceof QtyProp) {
                            String relatedUnit = ((QtyProp)prop).getRelatedUnit();
                            BigDecimal befQty = fieldEntry.getBigDecimal("beforevalue");
                            BigDecimal aftQty = fieldEntry.getBigDecimal("aftervalue");
                            DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
                            if (realCard != null) {
                                DynamicObject befUnit = (DynamicObject)unitMap
                                        .get("bef" + relatedUnit + realCard.getString("id"));
                                if (befUnit != null) {
                                    befQty = befQty
                                            .setScale(befUnit.getInt("precision"),
                                                    RoundingMode.valueOf(befUnit
                                                            .getInt("precisionaccount")));
                                    fieldEntry.set("beforevalue", befQty);
                                }

                                DynamicObject aftUnit = (DynamicObject)unitMap
                                        .get("aft" + relatedUnit + realCard.getString("id"));
                                // When the unit is not changed, the after-quantity is checked
                                // against the current unit.
                                aftUnit = aftUnit == null ? befUnit : aftUnit;
                                if (aftUnit != null) {
                                    // The after-quantity must already fit the unit. With precision
                                    // 2, 2.345 is rejected; 2.3 passes and is stored as 2.30.
                                    if (aftQty.compareTo(aftQty.setScale(aftUnit.getInt("precision"),
                                            RoundingMode.valueOf(aftUnit.getInt("precisionaccount")))) != 0) {
                                        addCancelMessage(e, i, String
                                                .format(ResManager.loadKDString("%s：变更后的数量精度超过单位精度，引入失败。",
                                                        "FaChangeBillEditPlugin_36", "fi-fa-formplugin",
                                                        new Object[0]), prop.getDisplayName()));
                                        e.setCancel(Boolean.TRUE);
                                    } else {
                                        aftQty = aftQty.setScale(aftUnit.getInt("precision"),
                                                RoundingMode.valueOf(aftUnit.getInt("precisionaccount")));
                                        fieldEntry.set("aftervalue", aftQty);
                                    }
                                }
                            }
                        }
                    }

                    // Keeps marked rows, and otherwise keeps only rows that
                    // FaChangeBillUtil.checkChangeStatus accepts for the current changeNo setting.
                    fieldEntries.removeIf((next) -> {
                        return !Boolean.TRUE.equals(mustFieldEmptyMap
                                .get(fieldEntries.indexOf(next))) && !FaChangeBillUtil
                                .checkChangeStatus(next, changeNo);
                    });
                    // Both checks read the filtered rows from the model and use the normalized
                    // field names.
                    this.checkAdjustDepre(e);
                    this.checkChangeItems(e);
                    // Sets the bill's change items to every item collected from the rows,
                    // including related unit and type items.
                    model.setValue("changeitem", changeItemsPK.toArray(new Object[0]));
                } else {
                    e.addCancelMessage(0, 0, ResManager
                            .loadKDString("可变更项目数据异常。", "FaChangeBillEditPlugin_13", "fi-fa-formplugin", new Object[0]));
                    e.setCancel(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on either number or name of any enabled unit, e.g. "kg" passes
     * if one enabled unit has number or name "kg". Empty input or an empty unit map gives false.
     */
    private boolean checkUnitEnable(String unitNumberOrName, Map<Object, DynamicObject> allEnableUnitObjs) {
        if (StringUtils.isEmpty(unitNumberOrName)) {
            return false;
        } else if (allEnableUnitObjs != null && !allEnableUnitObjs.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> unitObjEntry : allEnableUnitObjs.entrySet()) {
                DynamicObject unitObj = unitObjEntry.getValue();
                String number = unitObj.getString("number");
                String name = unitObj.getString("name");
                if (number.equals(unitNumberOrName) || name.equals(unitNumberOrName)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Keys are assetnumber_depreuseId. putIfAbsent keeps the first row of each key, so if FA001/55
     * appears with isadjustdepre1 true and then false, true is used; checkAdjustDepre reports that
     * mismatch. Rows without a depreciation usage are left out.
     */
    private void handlerIsFutureAndBizDateMap(DynamicObjectCollection fieldEntries, Map<String, Boolean> isFutureMap, Map<String, Date> bizDateMap) {
        if (CollectionUtils.isNotEmpty(fieldEntries)) {
            for (DynamicObject fieldEntry : fieldEntries) {
                String cardNumber = fieldEntry.getString("assetnumber");
                DynamicObject depreuse = fieldEntry.getDynamicObject("depreuse1");
                if (depreuse != null) {
                    Long depreuseId = depreuse.getLong("id");
                    Boolean isFuture = fieldEntry.getBoolean("isadjustdepre1");
                    Date bizDate = fieldEntry.getDate("bizdate1");
                    StringBuilder key = new StringBuilder(cardNumber);
                    key.append("_");
                    key.append(depreuseId);
                    isFutureMap.putIfAbsent(key.toString(), isFuture);
                    bizDateMap.putIfAbsent(key.toString(), bizDate);
                }
            }

        }
    }

    /**
     * Builds "[id-]assetnumber-depreuseId-fieldKey"; each caller in this class passes false, so
     * keys look like "FA001-55-payeetype".
     */
    private static String genItemClassMapKey(DynamicObject row, String fieldKey, boolean containsId) {
        StringBuilder key = new StringBuilder();
        if (containsId) {
            key.append(row.getLong("id")).append("-");
        }

        key.append(row.getString("assetnumber")).append("-");
        key.append(row.getLong("depreuse1_id")).append("-");
        key.append(fieldKey);
        return key.toString();
    }

    /**
     * Validates an after-value by property name and throws KDBizException on failure, which stops
     * the whole import. Properties not listed pass unchecked.
     */
    private void checkafterData(String name, String afterValue) {
        switch (name) {
            case "realaccountdate":
                try {
                    // SimpleDateFormat only needs a leading yyyy-MM-dd match, and it is lenient by
                    // default.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.parse(afterValue);
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("日期类型错误。", "FaChangeBillEditPlugin_21", "fi-fa-formplugin", new Object[0]));
                }
                break;
            case "preusingamount":
                // A null or non-numeric value fails in parseDouble. The KDBizException thrown for
                // a negative value is also caught below, so it ends up with the catch block's
                // message.
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0.0D) {
                        throw new KDBizException(ResManager.loadKDString("预计使用期间必须大于等于0。", "FaChangeBillEditPlugin_22", "fi-fa-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("预计使用期间必须格式正确且大于等于0。", "FaChangeBillEditPlugin_23", "fi-fa-formplugin", new Object[0]));
                }
                break;
            case "originalval":
                try {
                    // Original value: any parse failure or negative number gets the same message.
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0.0D) {
                        throw new KDBizException(ResManager.loadKDString("原值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_24", "fi-fa-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("原值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_24", "fi-fa-formplugin", new Object[0]));
                }
                break;
            case "preresidualval":
                try {
                    // Preset residual value follows the same rule as the original value: numeric
                    // and not negative.
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0.0D) {
                        throw new KDBizException(ResManager.loadKDString("预计净残值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_25", "fi-fa-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("预计净残值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_25", "fi-fa-formplugin", new Object[0]));
                }
                break;
            case "assetamount":
                try {
                    // Asset quantity must be strictly positive, so 0 is rejected as well.
                    double assetamount = Double.parseDouble(afterValue);
                    if (assetamount <= 0.0D) {
                        throw new KDBizException(ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin", new Object[0]));
                }
                break;
            case "depredamount":
                try {
                    // Empty counts as 0. The catch rethrows KDBizException unchanged, so a
                    // negative value keeps its own message, while a parse failure gets the format
                    // message.
                    BigDecimal depredAmount = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (depredAmount.compareTo(BigDecimal.ZERO) < 0) {
                        throw new KDBizException(ResManager.loadKDString("已折旧寿命必须大于等于0。", "FaChangeBillEditPlugin_37", "fi-fa-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    if (!(ex instanceof KDBizException)) {
                        throw new KDBizException(ResManager.loadKDString("已折旧寿命必须格式正确且大于等于0。", "FaChangeBillEditPlugin_38", "fi-fa-formplugin", new Object[0]));
                    }

                    throw ex;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Turns an imported after-value into what the bill stores. Type values become an entity id;
     * item-class values pass through, since they were resolved earlier; base-data values become an
     * id looked up by "property_value"; all other values pass through.
     */
    private String parseValue(String rawValue, IDataEntityProperty prop, Map<String, String> fieldCnName_CnValue2id) {
        String id;
        if (prop instanceof ItemClassTypeProp) {
            ItemClassTypeProp type = (ItemClassTypeProp)prop;
            // Same "name(entityId)" reading as in afterImportData. Text without "(" gives
            // lastIndexOf -1, so only the final character is dropped, e.g. "abc" gives "ab". A
            // result that is not an existing entity throws.
            if (!StringUtils.isEmpty(rawValue) && !QueryServiceHelper.exists("bos_entityobject", rawValue)) {
                rawValue = rawValue.replaceAll("（", "(");
                int left = rawValue.lastIndexOf("(");
                String baseEntityId = rawValue.substring(left + 1, rawValue.length() - 1);
                if (!QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。", "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue,
                                    type.getDisplayName()));
                } else {
                    return baseEntityId;
                }
            } else {
                return rawValue;
            }
        } else if (prop instanceof ItemClassProp) {
            return rawValue;
        } else if (prop instanceof BasedataProp) {
            // Empty base data is stored as "0"; any other value must have been resolved in
            // afterImportData, or the import stops with an exception.
            if (StringUtils.isEmpty(rawValue)) {
                return String.valueOf(0);
            } else {
                BasedataProp basedataProp = (BasedataProp)prop;
                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                StringBuilder key = new StringBuilder(prop.getName());
                key.append("_");
                key.append(rawValue);
                id = fieldCnName_CnValue2id.get(key.toString());
                if (id == null) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。", "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue,
                                    type.getDisplayName()));
                } else {
                    return id;
                }
            }
        } else {
            return rawValue;
        }
    }

    /**
     * Flags each repeat of assetnumber_depreuseId_field, e.g. a second "FA001_55_originalval" row
     * is reported at its own index while the first is left alone. The field here is the raw
     * imported text.
     */
    private void checkRepeatChangeField(DynamicObjectCollection fieldEntry, ImportDataEventArgs e) {
        Set<String> changeField = new HashSet(fieldEntry.size());
        int i = 0;

        for (DynamicObject row : fieldEntry) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            boolean addRes = changeField.add(assetNumber + "_" + depreuse + "_" + field);
            if (!addRes) {
                e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。", "FaChangeBillEditPlugin_27", "fi-fa-formplugin", new Object[0]), assetNumber, field));
                e.setCancel(true);
            }
            ++i;
        }

    }

    /**
     * Per card and depreciation usage, the first row's isadjustdepre1 is the reference and any
     * later row that differs is reported. Changing usestatus must be a future-apply change. Other
     * fields may be future-apply only if they are in FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE or
     * the change type is the workload system change.
     */
    private void checkAdjustDepre(ImportDataEventArgs e) {
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        Map<String, Boolean> adjustDepreMap = new HashMap(fieldEntry.size());

        for(int i = 0; i < fieldEntry.size(); ++i) {
            DynamicObject row = fieldEntry.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + "_" + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");
            if (!adjustDepreMap.containsKey(key)) {
                adjustDepreMap.put(key, isAdjustDepre);
            } else if (isAdjustDepre != adjustDepreMap.get(key)) {
                addCancelMessage(e, i, ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同。", "FaChangeBillEditPlugin_28", "fi-fa-formplugin", new Object[0]));
            }

            // The field is compared in entity.property form, so this must run after the per-row
            // pass has rewritten field names.
            if ("fa_card_real.usestatus".equals(changeField) && !isAdjustDepre) {
                addCancelMessage(e, i, ResManager.loadKDString("变更使用状态时，只能做未来适用的变更。", "FaChangeBillEditPlugin_29", "fi-fa-formplugin", new Object[0]));
            }

            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject)this.getModel().getValue("changetype"));
            if (!"fa_card_real.usestatus".equals(changeField) && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre && !isSystemPreChange4Workload) {
                addCancelMessage(e, i, ResManager.loadKDString("本字段不能做未来适用的变更，请修改。", "FaChangeBillEditPlugin_30", "fi-fa-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Allowed fields are the change type's items written as topic.number, e.g.
     * "fa_card_fin.originalval". Any row whose normalized field is not among them is reported.
     */
    private void checkChangeItems(ImportDataEventArgs e) {
        DynamicObject changeType = (DynamicObject)this.getModel().getValue("changetype");
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Set<Object> changeItemIdSet = new HashSet(changeTypeEntry.size());

        for (DynamicObject row : changeTypeEntry) {
            DynamicObject changeItem = row.getDynamicObject("changeitem");
            changeItemIdSet.add(changeItem.getPkValue());
        }

        Map<Object, DynamicObject> changItemMap = BusinessDataServiceHelper.loadFromCache(changeItemIdSet.toArray(new Object[0]), "fa_change_item");
        Set<String> changeFieldSet = new HashSet(changItemMap.size());

        for (DynamicObject changeItem : changItemMap.values()) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            changeFieldSet.add(topic + "." + number);
        }

        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");

        for(int i = 0; i < fieldEntry.size(); ++i) {
            DynamicObject row = fieldEntry.get(i);
            String field = row.getString("field");
            if (!changeFieldSet.contains(field)) {
                addCancelMessage(e, i, ResManager.loadKDString("变更字段不在变更类型包含的范围内，请检查。", "FaChangeBillEditPlugin_31", "fi-fa-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Always reports in column 0 and cancels the bill.
     */
    private void addCancelMessage(ImportDataEventArgs e, int rowIndex, String msg) {
        e.addCancelMessage(rowIndex, 0, msg);
        e.setCancel(true);
    }
}
