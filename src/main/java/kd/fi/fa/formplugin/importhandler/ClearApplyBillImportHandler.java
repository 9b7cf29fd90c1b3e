/*
 * Checks one imported clear-disposal application row before it is saved, and cancels the import
 * with a localized message when a check fails. dataCheck runs the checks in a fixed order, because
 * each step needs ids from the one before: accounting org, then asset org, their entrust relation,
 * handler, change mode, main book and its current period, the clear date, and finally the entry
 * cards. Org, handler, change mode, book and period failures return at once. The per-row card
 * checks in validCard keep going, so one import can gather several messages. setData2Model is a
 * separate step that fills each entry's measure unit from its card once the data sits in a model.
 */
package kd.fi.fa.formplugin.importhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 清理处置申请单导入处理
 */
public class ClearApplyBillImportHandler {

    private static final Log log = LogFactory.getLog(ClearApplyBillImportHandler.class);
    /**
     * ORG and ASSERT_UNIT are markers passed as desc to checkAndGetOrgId. ORG selects the
     * accounting-org label and view type, and any other value selects the asset-org ones.
     */
    private static final String ORG = "ORG";
    private static final String ASSERT_UNIT = "ASSERT_UNIT";
    private static final String FA_CHANGE_MODE = "fa_changemode";
    private static final String NAME = "name";
    private static final String FORM_PLUGIN = "fi-fa-formplugin";

    /**
     * Every failure path records its message through setErrorMessage before returning, so a plain
     * return here still leaves the event cancelled.
     */
    public void dataCheck(BeforeImportDataEventArgs e) {
        JSONObject sourceData = new JSONObject(e.getSourceData());
        // getNumber gives "" when the row has no "org" key at all, and that empty number is then
        // looked up like any other.
        String orgNumber =getNumber(sourceData,"org");
        JSONObject orgObj=sourceData.getJSONObject("org");
        String orgName=orgObj == null ? null : orgObj.getString("name");
        Long orgId = checkAndGetOrgId(orgNumber, e, ORG,orgName);
        // A null id means checkAndGetOrgId has already recorded why, so the asset org and later
        // checks are skipped.
        if (Objects.isNull(orgId)) {
            return;
        }
        JSONObject assertObj=sourceData.getJSONObject("assetunit");
        String assertName=assertObj == null ? null : assertObj.getString("name");
        String assertNumber = getNumber(sourceData,"assetunit");
        Long assertOrgId = checkAndGetOrgId(assertNumber, e, ASSERT_UNIT,assertName);
        if (Objects.isNull(assertOrgId)) {
            return;
        }
        // Runs only after both ids are resolved, since the entrust check compares the two ids.
        if (!validateOrgAndComputeOrg(orgId, assertOrgId, e)) {
            return;
        }
        JSONObject handlerPerson = sourceData.getJSONObject("handler");
        // When no handler is supplied, the current user's number is put in its place, so
        // checkPerson then validates that user.
        if (Objects.isNull(handlerPerson)) {
            JSONObject jsonObject=new JSONObject();
            DynamicObject userById = FaUserUtils.getUserById(String.valueOf(ContextUtil.getUserId()));
            jsonObject.put("number",userById.getString("number"));
            sourceData.put("handler",jsonObject);
            handlerPerson = sourceData.getJSONObject("handler");
        }
        if (!checkPerson(e, handlerPerson)) {
            return;
        }
        //校验处置类型
        JSONObject changeMode=sourceData.getJSONObject("changemode");
        // orgNumber is passed only to name the org in the error text; the change mode lookup
        // itself is not filtered by org.
        if (!validChangeMode(e,changeMode,orgNumber)){
            return;
        }
        //获取主账簿
        DynamicObject assetBooks = FaUtils.getMainBookByOrg(orgId);
        if (Objects.isNull(assetBooks)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("核算组织“%s”对应主账簿不存在，请修改。",
                    "ClearApplyBillImportHandler_0", FORM_PLUGIN)
                    ,orgNumber));
            return;
        }
        //获取核算组织的主账薄当前期间id
        Long currentPeriodId = assetBooks.getLong("curperiod");
        //清理日期
        Date clearDate = noteDate(e, sourceData);
        DynamicObject mainBookPeriod = getMainBookPeriod(currentPeriodId);
        if (Objects.isNull(mainBookPeriod)) {
            setErrorMessage(e,ResManager.loadKDString("账簿对应的当前期间不存在，请修改。",
                    "ClearApplyBillImportHandler_1", FORM_PLUGIN));
            return;
        }
        Date beginDate = mainBookPeriod.getDate("begindate");
        Date endDate = mainBookPeriod.getDate("enddate");
        // Only the lower bound is checked here; for example, a clear date one day before the
        // period begindate is rejected, while any later date passes this step.
        if (DateUtil.compareShortDate(clearDate, beginDate) < 0) {
            setErrorMessage(e, String.format(ResManager.loadKDString("申请日期“%s”不能早于主账簿当前期间。",
                            "ClearApplyBillImportHandler_2", FORM_PLUGIN)
                    ,sourceData.getString("cleardate")));
            return;
        }
        validCard(sourceData, e, clearDate, endDate, orgId, currentPeriodId);
    }
    /**
     * Returns the nested "number" of the given property, or "" when the key is absent.
     */
    private String getNumber(JSONObject sourceData,String prop){
        if (!sourceData.containsKey(prop)){
            return "";
        }
        return sourceData.getJSONObject(prop).getString("number");
    }
    /**
     * 校验经办人是否存在
     * @param e 导入数据事件参数
     * @param handlerPerson 导入数据
     * @return 是否正确
     */
    private boolean checkPerson(BeforeImportDataEventArgs e, JSONObject handlerPerson) {
        String number = handlerPerson.getString("number");
        QFilter[] qFilters = new QFilter[0];
        // The number filter is added only when the number is not blank; otherwise the user query
        // runs with no conditions.
        if (StringUtils.isNotBlank(number)) {
            qFilters = ArrayUtils.add(qFilters, new QFilter("number", QCP.equals, number));
        }
        // 标识字段
        String resultMapFields = new StringJoiner(",").add("number")
                .add("phone")
                .toString();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", resultMapFields, qFilters);
        if (Objects.isNull(user)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("经办人“%s”不属于组织人员，引入失败。",
                    "ClearApplyBillImportHandler_3", FORM_PLUGIN), number));
            return false;
        }
        return true;
    }

    /**
     * 校验处置方式
     * @param e 导入数据事件
     * @param obj 导入数据
     * @param orgNumber 核算组织编码
     * @return 是否正确
     */
    private boolean validChangeMode(BeforeImportDataEventArgs e, JSONObject obj,String orgNumber) {
        // A missing change mode object becomes number "" and name null, so the lookup below finds
        // no match and the non-leaf message is reported.
        String number = obj == null ? "" : obj.getString("number");
        String name = obj == null ? null : obj.getString("name");
        // All five conditions must hold: enabled, leaf, status "C", REDUCE type and the given
        // number. Failing any of them gives the same non-leaf message.
        QFilter enableQ = new QFilter("enable", QCP.equals, "1");
        QFilter isLeafQ = new QFilter("isleaf",QCP.equals,"1");
        QFilter statusQ = new QFilter("status", QCP.equals, "C");
        QFilter typeQ = new QFilter("type", QCP.equals, ChangeModeTypeEnum.REDUCE.name());
        QFilter numberQ = new QFilter("number", QCP.equals, number);
        // 标识字段
        String resultMapFields = new StringJoiner(",").add("id").add("name").toString();
        DynamicObject changeMode = QueryServiceHelper.queryOne(FA_CHANGE_MODE, resultMapFields,
                new QFilter[]{enableQ, statusQ, numberQ, isLeafQ,typeQ});
        if (Objects.isNull(changeMode)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("核算组织“%s”减少方式非叶子节点，引入失败。",
                    "ClearApplyBillImportHandler_4", FORM_PLUGIN)
                    , orgNumber));
            return false;
        }
        // The name is compared only when it is non-blank, unlike checkAndGetOrgId, which also
        // compares an empty name.
        if (StringUtils.isNotBlank(name) && !name.equals(changeMode.get(NAME))){
            setErrorMessage(e, String.format(ResManager.loadKDString("核算组织“%s”减少方式名称与系统不一致，请修改。",
                    "ClearApplyBillImportHandler_5", FORM_PLUGIN)
                    , orgNumber));
            return false;
        }
        return true;
    }

    /**
     * 校验卡片
     * @param sourceData 导入数据
     * @param e 导入数据事件
     * @param clearDate 清理日期
     * @param endDate 主账簿当前期间结束日期
     * @param orgId 核算组织id
     * @param currentPeriodId 核算组织主账薄当前期间id
     */
    private void validCard(JSONObject sourceData, BeforeImportDataEventArgs e, Date clearDate, Date endDate,
                           Long orgId, Long currentPeriodId) {
        JSONArray clrApplyBillEntryList = sourceData.getJSONArray("clrapplybill_entry");
        if (CollectionUtils.isEmpty(clrApplyBillEntryList)) {
            return;
        }
        // importNumberToId throws for any entry number it cannot resolve, so each realCardMap
        // lookup below finds a card.
        Map<String,DynamicObject> realCardMap = importNumberToId(e);
        Set realCardIds = new HashSet();
        for (Object element : clrApplyBillEntryList) {
            JSONObject clrApplyBillEntryElement = (JSONObject) JSON.toJSON(element);
            JSONObject realCardJson = clrApplyBillEntryElement.getJSONObject("realcard");
            DynamicObject realCard = realCardMap.get(realCardJson.getString("number"));
            Long realCardId = realCard.getLong("id");
            BigDecimal assertAmount = realCard.getBigDecimal("assetamount");
            // A missing clearqty becomes the text "null" through String.valueOf and fails the
            // numeric check.
            if (!new ClearBillImportHandler().isNumeric(String.valueOf(clrApplyBillEntryElement.get("clearqty")))) {
                setErrorMessage(e, ResManager.loadKDString("清理数量不为数字，引入失败。", "ClearApplyBillImportHandler_6",
                        FORM_PLUGIN));
            } else {
                BigDecimal clearApplyQty = clrApplyBillEntryElement.getBigDecimal("clearqty");
                // The else-if chain reports at most one quantity message per row. For example,
                // with assetamount 5, a qty of 0 gives "not greater than 0", a qty of 6 gives
                // "exceeds asset quantity", and a qty of 3 goes on to the precision check.
                if (clearApplyQty.compareTo(BigDecimal.ZERO) <= 0) {
                    setErrorMessage(e, ResManager.loadKDString("清理数量不大于0，引入失败。",
                            "ClearApplyBillImportHandler_7", FORM_PLUGIN));
                }  else if (assertAmount.compareTo(clearApplyQty) < 0) {
                    setErrorMessage(e, ResManager.loadKDString("清理数量大于资产数量，引入失败。",
                            "ClearApplyBillImportHandler_8", FORM_PLUGIN));
                } else if (!checkClearQty(realCard, clearApplyQty)) {
                    setErrorMessage(e, ResManager.loadKDString("“清理数量”的小数位数超过计量单位精度，导入失败。",
                            "ClearApplyBillImportHandler_9", FORM_PLUGIN));
                }
            }
            // Every row's card id is collected even when its quantity failed, so the period and
            // future-business checks below still cover all cards.
            realCardIds.add(realCardId);
        }
        // 校验卡片的入账日期，获取合法卡片
        Set<Long> existCards = FaUtils.getCurRealCard(clearDate, orgId, false, realCardIds,
                BusyTypeDetailEnum.REAL_FIN_CHG, null);
        // The per-card loop runs only when at least one id is missing, and it reports each missing
        // card by its number.
        if (!existCards.containsAll(realCardIds)) {
            Collection<DynamicObject> realCardColl = realCardMap.values();
            String orgNumber = getNumber(sourceData,"org");
            for (DynamicObject realCard : realCardColl) {
                if (!existCards.contains(realCard.getLong("id"))) {
                    setErrorMessage(e,
                            String.format(ResManager.loadKDString("资产编码【%1$s】的入账日期不是核算组织【%2$s】主账簿当前及以前期间，引入失败。",
                                            "ClearApplyBillImportHandler_10", FORM_PLUGIN),
                            realCard.getString("number"),orgNumber));
                }
            }
        }
        // 校验后续业务单据
        FutureBizChecker checker = new FutureBizChecker(null, orgId, realCardIds, clearDate,
                BusyTypeDetailEnum.REAL_FIN_CHG);
        // check() yields a message when later business documents exist, and checkAndReturnRealCard
        // then gives the affected card ids. The error is recorded only when both are non-empty.
        Optional<String> futureCheckResult = checker.check();
        if (futureCheckResult.isPresent()) {
            Set<Object> hasFutureBizCardIds = checker.checkAndReturnRealCard();
            if (!hasFutureBizCardIds.isEmpty()) {
                // 该卡片存在后续业务单据
                Tuple<String, Set<Object>> checkFutureResult = new Tuple<>(futureCheckResult.get(),
                        hasFutureBizCardIds);
                setErrorMessage(e, String.format(ResManager.loadKDString("实物卡片存在后续业务：%s", "ClearApplyBillImportHandler_11", FORM_PLUGIN),
                        checkFutureResult.item1));
            }
        }
    }

    /**
     * Works in two passes over the entries. The first collects distinct card numbers and cancels
     * each repeated row, and a query then loads the matching real cards. The second pass rewrites
     * each entry's realcard JSON to import by id.
     */
    private Map<String,DynamicObject> importNumberToId(BeforeImportDataEventArgs e){
        Map<String, Object> sourceDataMap = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataMap);
        String assetUnitNumber = sourceData.getJSONObject("assetunit").getString("number");
        String orgNumber = sourceData.getJSONObject("org").getString("number");
        JSONArray entry=sourceData.getJSONArray("clrapplybill_entry");
        // 1. 记录中去重复
        Set<String> numberSet=new HashSet<>(entry.size());
        // Starts at -1 and is incremented before use, so the first row gets index 0 and each
        // duplicate message points at its own row.
        int index=-1;
        for(Object row:entry){
            index+=1;
            JSONObject jsonObj = new JSONObject((Map) row);
            String realCardNum=jsonObj.getJSONObject("realcard").getString("number");
            if (numberSet.contains(realCardNum)){
                e.addCancelMessage(index,0, String.format(ResManager.loadKDString("资产编码存在重复：%s。", "ClearApplyBillImportHandler_12", FORM_PLUGIN),
                        realCardNum));
                e.setCancel(true);
                continue;
            }
            numberSet.add(realCardNum);
        }
        // Keyed by card number. The value is the whole queried row, because validCard also needs
        // assetamount, org id and unit precision.
        Map<String, DynamicObject> numAndIdMap = new HashMap<>(numberSet.size());// 编码和ID对应关系
        String selectFields = Fa.comma("id","number", "assetamount","realaccountdate",Fa.dot("org","id"),Fa.dot("unit","precision"));
        // Only cards with the row's asset unit and org numbers, READY bizstatus, billstatus "C"
        // and the id/masterid condition are loaded. Other cards count as not found.
        QFilter[] filters = {new QFilter("number", QCP.in, numberSet),
                new QFilter("id", QCP.equals, "masterid",true),
                new QFilter(Fa.dot("assetunit", "number"), QCP.equals, assetUnitNumber),
                new QFilter(Fa.dot("org", "number"), QCP.equals, orgNumber),
                new QFilter("bizstatus", QCP.equals, BizStatusEnum.READY.name()),
                new QFilter("billstatus", QCP.equals, "C")};

        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        for (DynamicObject realCard:realCards) {
            String number=realCard.getString("number");
            numAndIdMap.put(number,realCard);
        }
        // This pass covers every row, duplicates included, so a duplicate row also gets importprop
        // and id.
        for(Object row:entry){
            JSONObject jsonObj = new JSONObject((Map) row);
            JSONObject realCard= jsonObj.getJSONObject("realcard");
            String realCardNum=realCard.getString("number");
            realCard.put("importprop","id");
            DynamicObject realCardValue=numAndIdMap.get(realCardNum);
            // Unlike the other checks, this aborts the whole check with an exception instead of
            // adding a cancel message.
            if(realCardValue==null){
                throw new KDBizException(String.format(ResManager.loadKDString("资产编码【%s】在该组织不存在或对应的卡片业务状态不是就绪。", "ClearApplyBillImportHandler_13", FORM_PLUGIN),
                        realCardNum));
            }
            realCard.put("id",realCardValue.getLong("id"));
        }
        return numAndIdMap;
    }
    /**
     * 导入数据中得到单据日期
     *
     * @param e 导入数据事件参数
     */
    private Date noteDate(BeforeImportDataEventArgs e, JSONObject sourceData) {
        Date clearDate = null;
        try {
            String date = sourceData.getString("cleardate");
            if (kd.bos.util.StringUtils.isEmpty(date)) {
                return null;
            }
            // Parses the date with DateUtil's short-date format. Any exception is logged and
            // turned into a date-format message, leaving clearDate null.
            clearDate = DateUtil.getShortDate()
                    .parse(date);
        } catch (Exception parse) {
            log.error("==ClearApplyBillImportHandler==error:", parse);
            setErrorMessage(e, ResManager.loadKDString("记账日期的日期格式不正确。", "ClearApplyBillImportHandler_14", FORM_PLUGIN));
        }
        return clearDate;
    }

    /**
     * 根据组织编码校验组织是否合法并返回
     *
     * @param number 组织编码
     * @param e      导入数据事件参数
     * @param desc   组织类型(核算组织或资产组织)
     * @param name   组织名称
     * @return 组织id
     */
    private Long checkAndGetOrgId(String number, BeforeImportDataEventArgs e, String desc,String name) {
        // Only orgs with status BillStatus.C are found. The lookup runs before desc is replaced by
        // its localized label, which the messages then use.
        QFilter[] filters = new QFilter[]{new QFilter("number", QCP.equals, number),
                new QFilter("status", QCP.equals, BillStatus.C)};
        String resultMapFields = Fa.comma("id", NAME, "number");
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", resultMapFields, filters);
        String orgViewType;
        // The view type passed to the leaf check is "10" for the ORG marker and "09" otherwise.
        if (ORG.equals(desc)) {
            desc = ResManager.loadKDString("核算组织", "ClearApplyBillImportHandler_15", FORM_PLUGIN);
            orgViewType = "10";
        } else {
            desc = ResManager.loadKDString("资产组织", "ClearApplyBillImportHandler_16", FORM_PLUGIN);
            orgViewType = "09";
        }
        if (Objects.isNull(orgInfo)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s（编码：%2$s）不存在。", "ClearApplyBillImportHandler_17", FORM_PLUGIN)
                    , desc,
                    number));
            return null;
        }
        // Any non-null name, including "", must equal the stored name exactly.
        if (name != null && !name.equals(orgInfo.getString("name"))){
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s名称【%2$s】与%3$s编码【%4$s】不符，引入失败。", "ClearApplyBillImportHandler_18", FORM_PLUGIN)
                    , desc,
                    name, desc, number));
            return null;
        }
        Long orgId = orgInfo.getLong("id");
        boolean isLeaf = FaPermissionUtils.checkOrgIsLeaf(orgId, orgViewType);
        if (!isLeaf) {
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s【%2$s】不是叶子节点，引入失败。", "ClearApplyBillImportHandler_19", FORM_PLUGIN)
                    , desc,
                    number));
            return null;
        }
        return orgId;
    }

    /**
     * 设置错误信息
     *
     * @param e            事件参数
     * @param errorMessage 错误信息
     */
    private void setErrorMessage(ImportDataEventArgs e, String errorMessage) {
        // Every message is attached at row index 0 and column 0. Only the duplicate check in
        // importNumberToId uses a real row index.
        e.addCancelMessage(0, 0, errorMessage);
        e.setCancel(true);
    }

    /**
     * 核算组织主账簿当前期间信息对象
     */
    private DynamicObject getMainBookPeriod(Long periodId) {
        // 账簿当前期间对象信息
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter[]{new QFilter("id", QCP.equals, periodId)});
        if (Objects.nonNull(period)) {
            return period;
        }
        return null;
    }

    /**
     * 判断导入的资产组织与核算组织数据是否合法
     *
     * @param orgId 核算组织Id
     * @param assetOrgId 资产组织Id
     * @param e     事件参数
     * @return 合法返回true,非法返回false
     */
    private boolean validateOrgAndComputeOrg(Long orgId, Long assetOrgId, BeforeImportDataEventArgs e) {

        // Equal ids pass with no further lookup. Otherwise the asset org's related orgs, fetched
        // with the same "09" and "10" view codes, must include the accounting org.
        if (orgId.compareTo(assetOrgId) != 0) {
            JSONObject sourceData = new JSONObject(e.getSourceData());
            String orgNumber = getNumber(sourceData,"org");
            String assertNumber = getNumber(sourceData,"assetunit");
            // 校验取值间接委托给核算组织的资产组织集合
            List<Long> allToOrg = OrgUnitServiceHelper.getFromOrgs("09", assetOrgId,"10", false);
            if (!allToOrg.contains(orgId)) {
                setErrorMessage(e, String.format(ResManager.loadKDString("核算组织【%1$s】与资产组织【%2$s】不符或没有委托关系，引入失败。",
                        "ClearApplyBillImportHandler_20", FORM_PLUGIN)
                        , orgNumber, assertNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断数量小数位数是否超过计量单位精度，超过为false
     *
     * @param realCard 实物卡片
     * @param tempQty  数量
     * @return true/false
     */
    private boolean checkClearQty(DynamicObject realCard, BigDecimal tempQty) {
        int precision = realCard.getInt(Fa.dot("unit", "precision"));
        return tempQty.compareTo(tempQty.setScale(precision, BigDecimal.ROUND_UP)) == 0;
    }

    /**
     * Each entry's realcard must already be loaded as a DynamicObject in the model, since its
     * "unit" is copied straight into measureunit.
     */
    public void setData2Model(IDataModel model) {
        DynamicObjectCollection applyEntryColl = model.getDataEntity().getDynamicObjectCollection("clrapplybill_entry");
        for (DynamicObject applyEntry:applyEntryColl){
            applyEntry.set("measureunit",applyEntry.getDynamicObject("realcard").getDynamicObject("unit"));
        }
    }
}
