/*
 * Validates an imported fixed-asset clear bill before it is accepted, then rebuilds its detail
 * rows from the finance cards. beforeImporChecktData works on the raw source map. It resolves the
 * organization, loads its asset books and checks the clear date against the main book's current
 * period. It then runs the row checks in a fixed order, stops at the first one that fails and
 * cancels the import with that message. A depreuse column in the first row switches both stages
 * into partial-clear mode, where a row is keyed by asset number plus depreciation use instead of
 * asset number alone. setSourceData2Model then fills header defaults and replaces the imported
 * rows with rows built from each finance card, copying the user's amounts across by the same key
 * and scaling card values by a clear rate.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * Holds no per-instance state. Lookups of organizations, asset books and change-mode defaults are
 * memoized in ThreadCache, so repeated calls on the same thread reuse one query result per key.
 */
public class ClearBillImportHandler {

    /**
     * Map keys for the results of checkOrg and checkAsseBook. ERRMSG always holds a string, which
     * is empty when the check passed. ORGKEY and ASSETBOOKKEY carry the loaded data the caller
     * needs next.
     */
    public static final String ERRMSG = "errMsg";
    public static final String ASSETBOOKKEY = "assetbookKey";
    public static final String ORGKEY = "orgKey";
    public static final String formatStr = "%s_%s";

    /**
     * Each failure sets both the cancel message and the cancel flag and returns at once, so later
     * steps can assume the earlier ones passed. The org is known to exist before its books are
     * loaded, and the clear date is parsed before the period check uses it.
     */
    public void beforeImporChecktData(IFormView view, BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();

        // getNumber yields an empty string when the source has no org key, which checkOrg then
        // reports as an empty organization.
        String orgNumber = getNumber(sourceData, "org");
        Map<String, Object> orgErrMap = checkOrg(orgNumber);
        String orgErrStr = orgErrMap.get(ERRMSG).toString();
        if (!orgErrStr.isEmpty()) {
            e.setCancelMessage(orgErrStr);
            e.setCancel(true);
            return;
        }
        // Only reached when the error string is empty, which is the only case in which checkOrg
        // stored ORGKEY.
        DynamicObject org = (DynamicObject)orgErrMap.get(ORGKEY);
        Object orgPK = org.get("id");

        // Every book of the org is loaded, whatever its status; checkAsseBook narrows them to the
        // main book only for the date check.
        DynamicObject[] assetBooks = getAssetBooks(orgPK);
        Map<String, Object> asseBookMap = new HashMap<>();
        Date clearDate = null;
        // The date must parse with DateUtil's short pattern. A missing cleardate key makes
        // toString throw on null, which lands in the same catch and gives the same
        // empty-or-badly-formatted message.
        try {
            clearDate = DateUtil.getShortDate().parse(sourceData.get("cleardate").toString());
        } catch (Exception ex) {
            String curErr = ResManager.loadKDString("记账日期的日期为空或格式不正确。", "ClearBillImportHandler_0", "fi-fa-formplugin", new Object[0]);
            e.setCancelMessage(curErr);
            e.setCancel(true);
            return;
        }
        asseBookMap = checkAsseBook(assetBooks, clearDate);
        String errStr = asseBookMap.get(ERRMSG).toString();
        if (!errStr.isEmpty()) {
            e.setCancelMessage(errStr);
            e.setCancel(true);
            return;
        }

        // Rows arrive as raw maps from the import file; reference columns such as depreuse are
        // nested maps holding a number.
        List<Map<String, Object>> entries = (List<Map<String, Object>>)sourceData.get("detail_entry");
        Long orgid = org.getLong("id");
        // ASSETBOOKKEY holds every loaded book, not just the main one, so the period map below
        // gets an entry per depreciation use of the org.
        List<DynamicObject> asseBookList = Arrays.asList((DynamicObject[])asseBookMap.get(ASSETBOOKKEY));
        Map<String, DynamicObject> deprePeriodMap = getDeprePeriodMap(asseBookList);
        String asseErr = checkAssetnum(entries, orgid, deprePeriodMap);
        if (!asseErr.isEmpty()) {
            e.setCancelMessage(asseErr);
            e.setCancel(true);
            return;
        }
    }

    /**
     * Maps each book's depreciation-use number to that book's current period object. If two books
     * share a depreciation-use number, the later one in the list replaces the earlier entry. The
     * keys are the values that partial-clear rows must name in their depreuse column.
     */
    Map<String, DynamicObject> getDeprePeriodMap(List<DynamicObject> asseBookList) {
        Map<String, DynamicObject> result = new HashMap<>(asseBookList.size());
        for (DynamicObject assetBook : asseBookList) {
            String depreuseNum = assetBook.getDynamicObject("depreuse").getString("number");
            result.put(depreuseNum, assetBook.getDynamicObject("curperiod"));
        }
        return result;
    }

    /**
     * Returns a map whose ERRMSG is empty on success, with the org row under ORGKEY. An empty
     * number is reported without querying. Otherwise the query runs once per thread per number
     * through ThreadCache, and the cached map is returned to later calls with the same number,
     * including a not-found error.
     */
    private Map<String, Object> checkOrg(String orgNumber) {
        Map<String, Object> result = new HashMap<>();

        result.put(ERRMSG, "");
        if (orgNumber.isEmpty()) {
            result.put(ERRMSG, ResManager.loadKDString("核算组织为空。", "ClearBillImportHandler_1", "fi-fa-formplugin", new Object[0]));
            return result;
        }

        return ThreadCache.get(("clearBillCheckOrg" + orgNumber), () -> {
            // Only organizations with status C match, so an org in any other status yields the
            // not-found message.
            QFilter[] filters = {new QFilter("number", "=", orgNumber), new QFilter("status", "=", BillStatus.C)};
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filters);
            if (org == null) {
                result.put(ERRMSG, ResManager.loadKDString("核算组织不存在。", "ClearBillImportHandler_2", "fi-fa-formplugin", new Object[0]));
                return result;
            }
            result.put(ORGKEY, org);
            return result;
        });
    }

    DynamicObject[] getAssetBooks(Object orgPK) {
        // Keyed by the org id's string form, so each org's books are loaded once per thread. Only
        // the listed fields are loaded, and they cover every book field that checkAsseBook and
        // getDeprePeriodMap read.
        return ThreadCache.get(("clearBillGetAssetBooks" + orgPK.toString()), () -> {
            QFilter[] filters = {new QFilter("org", "=", orgPK)};
            String fields = Fa.join(",", new String[] {"curperiod", "periodtype", "ismainbook", "depreuse", "status"});
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", fields, filters);
            return assetBooks;
        });
    }

    /**
     * The returned map always carries the full book array under ASSETBOOKKEY, even when an error
     * is set. A null or empty array is reported as missing books, before any book filtering.
     */
    private Map<String, Object> checkAsseBook(DynamicObject[] assetBooks, Date clearDate) {
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");
        result.put(ASSETBOOKKEY, assetBooks);
        if (assetBooks == null || assetBooks.length == 0) {
            result.put(ERRMSG, ResManager.loadKDString("账簿不存在。", "ClearBillImportHandler_3", "fi-fa-formplugin", new Object[0]));
            return result;
        }
        String errmsg = "";
        // Audited main books only
        List<DynamicObject> usedAssetBooks = Arrays.<DynamicObject>asList(assetBooks).stream().filter(dy -> (BillStatus.C.toString().equals(dy.getString("status")) && dy.getBoolean("ismainbook"))).collect(Collectors.toList());
        if (usedAssetBooks.size() == 0) {
            result.put(ERRMSG, ResManager.loadKDString("主账簿未启用。", "ClearBillImportHandler_4", "fi-fa-formplugin", new Object[0]));
            return result;
        }
        // When several books pass the filter, the first one in load order supplies the period.
        DynamicObject mainPeriodDy = usedAssetBooks.get(0).getDynamicObject("curperiod");
        Date beignDate = mainPeriodDy.getDate("begindate");
        Date endDate = mainPeriodDy.getDate("enddate");
        // The bounds are inclusive. A clear date equal to the period's begin or end date passes,
        // while a date one day after the end date fails.
        if (clearDate.compareTo(endDate) > 0 || clearDate.compareTo(beignDate) < 0) {
            errmsg = ResManager.loadKDString("记账日期不在主账簿当前期间范围内。", "ClearBillImportHandler_5", "fi-fa-formplugin", new Object[0]);
            result.put(ERRMSG, errmsg);
        }
        return result;
    }

    /**
     * Runs the row checks in dependency order. It returns the first failure's message followed by
     * CRLF, or an empty string when all checks pass or there are no rows. Later checks lean on
     * earlier ones: checkBizDate reads the depreuse number that checkDepreuse has proven present,
     * and the card lookups use the distinct asset numbers gathered by checkRepeatRow.
     */
    private String checkAssetnum(List<Map<String, Object>> entries, Long orgid, Map<String, DynamicObject> depreusePeriodMap) {
        String errmsg = "";
        if (entries == null || entries.size() == 0) {
            return "";
        }
        StringBuilder checkErrSB = new StringBuilder();

        // A depreuse column in the rows marks the partial-clear template
        Boolean isPartClear = Boolean.valueOf(((Map)entries.get(0)).containsKey("depreuse"));
        // Null asset numbers must be caught first, because checkRepeatRow and getRowKey call
        // toString on the number.
        CheckResult assetMsg = checkAssetRow(entries);
        if (!assetMsg.Status) {
            checkErrSB.append(assetMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }
        CheckResult repeatMsg = checkRepeatRow(entries, isPartClear);
        if (!repeatMsg.Status) {
            checkErrSB.append(repeatMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }
        if (isPartClear.booleanValue()) {
            CheckResult depreuseMsg = checkDepreuse(entries, depreusePeriodMap);
            if (!depreuseMsg.Status) {
                checkErrSB.append(depreuseMsg.ErrStr).append("\r\n");
                return checkErrSB.toString();
            }
        }
        CheckResult bizDateMsg = checkBizDate(entries, depreusePeriodMap, isPartClear);
        if (!bizDateMsg.Status) {
            checkErrSB.append(bizDateMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }
        CheckResult numberMsg = checkNumber(entries, isPartClear);
        if (!numberMsg.Status) {
            checkErrSB.append(numberMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }
        // Data holds the distinct asset numbers, so an asset listed under several depreciation
        // uses is looked up only once.
        List<String> usefulNums = new ArrayList<>((Set<? extends String>)repeatMsg.Data);
        CheckResult readyMsg = checkRealCard(usefulNums, orgid);
        // A non-null but empty card array is treated as a failure as well as a false status.
        if (!readyMsg.Status || (readyMsg.Data != null && ((DynamicObject[])readyMsg.Data).length == 0)) {
            checkErrSB.append(readyMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }
        DynamicObject[] realCards = (DynamicObject[])readyMsg.Data;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        if (realCards != null && realCards.length > 0) {
            // Cards are keyed by number for checkFinCard, which maps each asset number back to its
            // real card id.
            realCardMap = Arrays.<DynamicObject>asList(realCards).stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        }

        CheckResult finMsg = checkFinCard(orgid, depreusePeriodMap, realCardMap);
        if (!finMsg.Status) {
            checkErrSB.append(finMsg.ErrStr).append("\r\n");
            return checkErrSB.toString();
        }

        // Only partial clears need these extra checks: every depreciation use of each card must
        // appear among the rows, and each entered value must fit within the card's original value.
        // finMsg.Data is the finance cards gathered across all periods, and repeatMsg.Data1 is the
        // set of row keys.
        if (isPartClear.booleanValue()) {
            List<DynamicObject> finCards = (List<DynamicObject>)finMsg.Data;
            List<String> assWithDeperuses = new ArrayList<>((Set<? extends String>)repeatMsg.Data1);
            CheckResult allDeperuseResult = checkAllDeperuse(finCards, assWithDeperuses);
            if (!allDeperuseResult.Status) {
                checkErrSB.append(allDeperuseResult.ErrStr).append("\r\n");
                return checkErrSB.toString();
            }
            CheckResult origignalValResult = checkOriginalval(finCards, entries);
            if (!origignalValResult.Status) {
                checkErrSB.append(origignalValResult.ErrStr).append("\r\n");
                return checkErrSB.toString();
            }
        }
        errmsg = checkErrSB.toString();
        return errmsg;
    }

    /**
     * Fails when any row lacks an asset number; a map without the key counts the same as an
     * explicit null. Scanning stops at the first such row because the message names no asset.
     */
    CheckResult checkAssetRow(List<Map<String, Object>> entries) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Boolean nullFalg = Boolean.valueOf(false);
        for (Map<String, Object> entry : entries) {
            if (entry.get("number") == null) {
                nullFalg = Boolean.valueOf(true);
                break;
            }
        }
        if (nullFalg.booleanValue()) {
            String curErrmsg = ResManager.loadKDString("资产编码存在为空，请检查。", "ClearBillImportHandler_6", "fi-fa-formplugin", new Object[0]);
            result.Status = false;
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Collects two sets in one pass: the distinct asset numbers into Data and the distinct row
     * keys into Data1. A key seen a second time goes into repeatSet. In partial mode, rows
     * A001/D01 and A001/D02 give distinct keys and pass, while two A001/D01 rows report A001_D01.
     * In full mode, two A001 rows report A001 whatever their depreciation use.
     */
    CheckResult checkRepeatRow(List<Map<String, Object>> entries, Boolean isPartClear) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Set<String> asseNums = new HashSet<>(entries.size());
        Set<String> asseWithDepreuse = new HashSet<>();
        Set<String> repeatSet = new HashSet<>();
        for (Map<String, Object> entry : entries) {
            String asseNum = entry.get("number").toString();
            String keyStr = getRowKey(entry, isPartClear);
            asseNums.add(asseNum);
            if (asseWithDepreuse.contains(keyStr)) {
                repeatSet.add(keyStr);
                continue;
            }
            asseWithDepreuse.add(keyStr);
        }
        result.Data = asseNums;
        result.Data1 = asseWithDepreuse;
        if (repeatSet.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("资产编码存在重复：%s。", "ClearBillImportHandler_7", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", repeatSet)});
            result.Status = false;
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Lists every row whose depreciation use is missing, shown as the word null, or names a use
     * with no book in the period map. Because it is a set, each bad value appears once in the
     * message.
     */
    CheckResult checkDepreuse(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> entry : entries) {
            Object depreuseObj = (entry.get("depreuse") == null) ? null : ((Map)entry.get("depreuse")).get("number");
            if (depreuseObj == null) {
                keys.add("null");
                continue;
            }
            String depreuse = depreuseObj.toString();
            if (!depreusePeriodMap.containsKey(depreuse)) {
                keys.add(depreuse);
            }
        }
        if (keys.size() > 0) {
            String errCaption = ResManager.loadKDString("折旧用途为空或不存在。", "ClearBillImportHandler_8", "fi-fa-formplugin", new Object[0]);
            String curErrmsg = String.format("%s：%s", new Object[] {errCaption, String.join(",", keys)});
            result.Status = false;
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Only the upper bound is checked: a business date may lie before the current period but not
     * after its end. Unparseable dates and late dates are gathered separately and joined into one
     * message, with the format error first.
     */
    CheckResult checkBizDate(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap, Boolean isPartClear) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Set<String> keys = new HashSet<>();
        Set<String> badkeys = new HashSet<>();
        if (isPartClear.booleanValue()) {
            for (Map<String, Object> entry : entries) {
                // The depreuse map and its number are present here because checkDepreuse runs
                // first in partial mode and stops the import otherwise.
                String depreuse = ((Map)entry.get("depreuse")).get("number").toString();
                DynamicObject curPeriod = depreusePeriodMap.get(depreuse);
                String keyStr = getRowKey(entry, isPartClear);
                try {
                    // A missing bizdate throws on toString and is reported as a bad format, along
                    // with text that does not parse.
                    Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
                    Date endDate = curPeriod.getDate("enddate");
                    if (bizDate.compareTo(endDate) > 0) {
                        keys.add(keyStr);
                    }
                } catch (Exception ex) {
                    badkeys.add(keyStr);
                }
            }
        } else {
            // Full clear: the date must not pass the current period of any book
            for (Map<String, Object> entry : entries) {
                // For example, with two books whose current periods end on different days, a date
                // between the two end dates fails because it is past the earlier end.
                String keyStr = getRowKey(entry, isPartClear);
                try {
                    Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
                    Boolean errFlag = Boolean.valueOf(false);
                    for (DynamicObject curPeriod : depreusePeriodMap.values()) {
                        Date endDate = curPeriod.getDate("enddate");
                        if (bizDate.compareTo(endDate) > 0) {
                            errFlag = Boolean.valueOf(true);
                            break;
                        }
                    }
                    if (errFlag.booleanValue()) {
                        keys.add(keyStr);
                    }
                } catch (Exception ex) {
                    badkeys.add(keyStr);
                }
            }
        }
        List<String> errList = new ArrayList<>();
        if (badkeys.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("业务日期格式不正确(yyyy-MM-dd)：%s。", "ClearBillImportHandler_9", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", badkeys)});
            errList.add(curErrmsg);
        }
        if (keys.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("业务日期大于当前期间：%s。", "ClearBillImportHandler_10", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", keys)});
            errList.add(curErrmsg);
        }
        if (errList.size() > 0) {
            String curErrmsg = String.format(" %s", new Object[] {String.join(",", errList)});
            result.Status = false;
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Fee and income are optional: a null value is accepted, and only a present non-numeric value
     * is reported. In partial mode the clear value is required, so a null is reported with the
     * non-numeric ones. Each column collects its bad row keys in its own set, and the column
     * messages are joined.
     */
    CheckResult checkNumber(List<Map<String, Object>> entries, Boolean isPartClear) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Set<String> clearfare = new HashSet<>();
        Set<String> clearincome = new HashSet<>();
        Set<String> assetvalue = new HashSet<>();

        for (Map<String, Object> entry : entries) {
            String keyStr = getRowKey(entry, isPartClear);

            if (entry.get("clearfare") != null &&
                    !isNumeric(entry.get("clearfare").toString())) {
                clearfare.add(keyStr);
            }
            if (entry.get("clearincome") != null &&
                    !isNumeric(entry.get("clearincome").toString())) {
                clearincome.add(keyStr);
            }
            if (isPartClear.booleanValue()) {
                if (entry.get("assetvalue") == null ||
                        !isNumeric(entry.get("assetvalue").toString())) {
                    assetvalue.add(keyStr);
                }
            }
        }
        List<String> errList = new ArrayList<>();
        if (clearfare.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("清理费用不为数字：%s。", "ClearBillImportHandler_11", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", clearfare)});
            errList.add(curErrmsg);
        }
        if (clearincome.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("清理收入不为数字：%s。", "ClearBillImportHandler_12", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", clearincome)});
            errList.add(curErrmsg);
        }
        if (assetvalue.size() > 0) {
            String curErrmsg = String.format(ResManager.loadKDString("清理资产原值为空或不为数字：%s。", "ClearBillImportHandler_13", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", assetvalue)});
            errList.add(curErrmsg);
        }

        if (errList.size() > 0) {
            String curErrmsg = String.format(" %s", new Object[] {String.join(",", errList)});
            result.Status = false;
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Accepts whatever the BigDecimal string constructor accepts. So 12.50, -3 and 1E3 pass, while
     * 1,000, an empty string or a value with surrounding spaces fail. A null input throws inside
     * the try and returns false.
     */
    public boolean isNumeric(String str) {
        try {
            new BigDecimal(str).toString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the org's real cards with bizstatus READY, billstatus C and isbak 0 whose number is in
     * the list. Fails if none match; otherwise it lists every requested number with no matching
     * card. Data always holds the loaded array, so the caller can build its number map.
     */
    CheckResult checkRealCard(List<String> usefulNums, Long orgid) {
        CheckResult result = new CheckResult();
        result.Status = true;

        QFilter[] realCardfilters = new QFilter[] {new QFilter("org", "=", orgid),
                new QFilter("number", "in", usefulNums),
                new QFilter("isbak", "=", Character.valueOf('0')),
                new QFilter("bizstatus", "=", BizStatusEnum.READY),
                new QFilter("billstatus", "=", BillStatus.C)};
        String realFields = Fa.join(",", new String[] {"number", "bizstatus", "billstatus", "org"});
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", realFields, realCardfilters);
        result.Data = realCards;
        if (realCards == null || realCards.length == 0) {
            result.Status = false;
            result.ErrStr = ResManager.loadKDString("不存在已就绪的实物卡片，请检查。", "ClearBillImportHandler_14", "fi-fa-formplugin", new Object[0]);
            return result;
        }

        // Collectors.toMap throws IllegalStateException if two loaded cards share a number, so
        // numbers are expected to be unique among the matched cards.
        Map<String, DynamicObject> realCardMap = Arrays.<DynamicObject>asList(realCards).stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        Set<String> existsAsseNum = realCardMap.keySet();
        List<String> notExistAsseNums = usefulNums.stream().filter(assenum -> !existsAsseNum.contains(assenum)).collect(Collectors.toList());
        if (notExistAsseNums.size() > 0) {
            result.Status = false;
            result.ErrStr = String.format(ResManager.loadKDString("不存在已就绪的实物卡片:%s，请检查。", "ClearBillImportHandler_15", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", notExistAsseNums)});
        }
        return result;
    }

    /**
     * For each depreciation use's current period, loads the org's finance cards of the given real
     * cards whose range from bizperiod to endperiod covers that period. A period with no such card
     * fails at once. Otherwise every real card that lacks a card in that period is recorded, and
     * all of them are reported together after the loop. Data accumulates the finance cards of
     * every period for the partial-clear checks that follow.
     */
    CheckResult checkFinCard(Long orgid, Map<String, DynamicObject> depreusePeriodMap, Map<String, DynamicObject> realCardMap) {
        CheckResult result = new CheckResult();
        result.Status = true;
        List<String> notMatchPeriodAsseNums = new ArrayList<>();
        List<String> usefulNums = new ArrayList<>(realCardMap.keySet());
        // The finance card query matches realcardmasterid against these real card ids.
        List<Long> realCardIds = usefulNums.stream().map(asseNum -> realCardMap.get(asseNum).getLong("id")).collect(Collectors.toList());
        List<DynamicObject> allFinCards = new ArrayList<>();
        // Each depreciation use needs a finance card valid in its current period
        for (Map.Entry<String, DynamicObject> depreusePeriod : depreusePeriodMap.entrySet()) {
            // periodId is the id of the book's current period for this depreciation use.
            long periodId = depreusePeriod.getValue().getLong("id");
            QFilter finCardFilter1 = new QFilter("org", "=", orgid);
            QFilter finCardFilter2 = new QFilter("realcardmasterid", "in", realCardIds);
            // Together the two bounds keep only cards valid in the period, so a card whose
            // bizperiod lies after the current period is excluded.
            QFilter finCardFilter3 = new QFilter("bizperiod", "<=", Long.valueOf(periodId));
            QFilter finCardFilter4 = new QFilter("endperiod", ">=", Long.valueOf(periodId));
            QFilter[] finCardFilters = {finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
            String selector = Fa.comma(new String[] {"id", "realcard", "realcardmasterid", "depreuse", "bizperiod", "endperiod", "originalval", "number"});
            DynamicObject[] finCardArr = BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);
            allFinCards.addAll(Arrays.asList(finCardArr));
            // Set before the empty check, so the caller still has the cards collected so far if
            // this period fails.
            result.Data = allFinCards;
            if (finCardArr == null || finCardArr.length == 0) {
                result.Status = false;
                result.ErrStr = ResManager.loadKDString("不能清理未来期间卡片。", "ClearBillImportHandler_17", "fi-fa-formplugin", new Object[0]);
                return result;
            }
            List<DynamicObject> finCards = new ArrayList<>(Arrays.asList(finCardArr));
            // Matching uses the id of the realcard reference on each finance card. An asset with
            // no card here is added once for each period it is missing from.
            List<Long> usefulRealCardIds = finCards.stream().map(dy -> dy.getDynamicObject("realcard").getLong("id")).collect(Collectors.toList());
            for (String asseNum : usefulNums) {
                Long curRealCardId = realCardMap.get(asseNum).getLong("id");
                if (!usefulRealCardIds.contains(curRealCardId))
                    notMatchPeriodAsseNums.add(asseNum);
            }
        }
        // Only reached when every period found some cards; the message lists assets that lack a
        // card in at least one period.
        if (notMatchPeriodAsseNums.size() > 0) {
            result.Status = false;
            result.ErrStr = String.format(ResManager.loadKDString("不能清理未来期间已存在卡片或存在未来业务关联单据：%s，请检查。", "ClearBillImportHandler_18", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", notMatchPeriodAsseNums)});
            return result;
        }
        return result;
    }

    /**
     * Maps finance card number plus depreciation-use number to original value, then checks each
     * row whose key is in that map. Rows with no clear value or no matching card are skipped. A
     * value below zero is reported and not compared further, and a value above the card's original
     * value is also reported. With an original value of 1000, entering 1000 passes here and
     * 1000.01 fails.
     */
    CheckResult checkOriginalval(List<DynamicObject> finCards, List<Map<String, Object>> entries) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Map<String, BigDecimal> finMap = new HashMap<>(finCards.size());
        for (DynamicObject dy : finCards) {
            String keyStr = String.format("%s_%s", new Object[] {dy.getString("number"), dy.getDynamicObject("depreuse").getString("number")});
            finMap.put(keyStr, dy.getBigDecimal("originalval"));
        }
        Set<String> lessZero = new HashSet<>(entries.size() / 2);
        Set<String> lagerCard = new HashSet<>(entries.size() / 2);
        for (Map<String, Object> row : entries) {
            // Forced to partial-mode keys because this check only runs for the partial template.
            String keyStr = getRowKey(row, Boolean.valueOf(true));
            if (row.get("assetvalue") == null || !finMap.containsKey(keyStr))
                continue;
            // getBigDecimal turns a string into an exact decimal; checkNumber has already ensured
            // that the value parses.
            BigDecimal rowOriginal = getBigDecimal(row.get("assetvalue"));
            if (rowOriginal.compareTo(BigDecimal.ZERO) < 0) {
                lessZero.add(keyStr);
                continue;
            }
            if (rowOriginal.compareTo(finMap.get(keyStr)) > 0) {
                lagerCard.add(keyStr);
            }
        }
        List<String> errList = new ArrayList<>();
        if (lessZero.size() > 0) {
            String lessMsg = String.format(ResManager.loadKDString("以下卡片清理资产原值不能小于0：%s。", "ClearBillImportHandler_19", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", lessZero)});
            errList.add(lessMsg);
        }
        if (lagerCard.size() > 0) {
            String lagerMsg = String.format(ResManager.loadKDString("清理资产原值不能大于资产原值：%s。", "ClearBillImportHandler_20", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", lagerCard)});
            errList.add(lagerMsg);
        }
        if (errList.size() > 0) {
            result.Status = false;
            String curErrmsg = String.join(",", errList);
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    /**
     * Builds the key of every loaded finance card from its number and depreciation use, then
     * removes the row keys; any key left is a card-and-use pair the import omits. For example, a
     * card numbered A001 with uses D01 and D02, imported only as A001_D01, reports A001_D02. Row
     * keys with no card are ignored here.
     */
    CheckResult checkAllDeperuse(List<DynamicObject> finCards, List<String> assWithDeperuses) {
        CheckResult result = new CheckResult();
        result.Status = true;
        Set<String> keySet = new HashSet<>(finCards.size());
        for (DynamicObject dy : finCards) {
            String keyStr = String.format("%s_%s", new Object[] {dy.getString("number"), dy.getDynamicObject("depreuse").getString("number")});
            keySet.add(keyStr);
        }
        keySet.removeAll(assWithDeperuses);
        if (keySet.size() > 0) {
            result.Status = false;
            String curErrmsg = String.format(ResManager.loadKDString("资产编码对应的折旧用途不完整：%s。", "ClearBillImportHandler_21", "fi-fa-formplugin", new Object[0]), new Object[] {String.join(",", keySet)});
            result.ErrStr = curErrmsg;
        }
        return result;
    }

    DynamicObject[] getFinCard(Long orgid, long period, List<String> usefulNums) {
        CheckResult result = new CheckResult();
        result.Status = true;
        QFilter finCardFilter1 = new QFilter("org", "=", orgid);
        QFilter finCardFilter2 = new QFilter("number", "in", usefulNums);
        QFilter finCardFilter3 = new QFilter("bizperiod", "<=", Long.valueOf(period));
        QFilter finCardFilter4 = new QFilter("endperiod", ">=", Long.valueOf(period));
        QFilter[] finCardFilters = {finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
        String selector = Fa.comma(new String[] {"id", "realcard", "depreuse", "bizperiod", "endperiod", "originalval", "number"});
        DynamicObject[] finCardArr = BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);
        return finCardArr;
    }

    /**
     * Builds the key used for duplicate detection, messages and row matching. In partial mode it
     * is the asset number and the depreciation-use number joined by an underscore, so A001 and D01
     * give A001_D01; otherwise it is the bare asset number. A row without depreuse gives an empty
     * use, so A001 becomes A001_ in partial mode.
     */
    String getRowKey(Map<String, Object> entry, Boolean isPartClear) {
        String asseNum = entry.get("number").toString();
        String depreuse = (entry.get("depreuse") == null) ? "" : ((Map)entry.get("depreuse")).get("number").toString();
        String keyStr = isPartClear.booleanValue() ? String.format("%s_%s", new Object[] {asseNum, depreuse}) : asseNum;
        return keyStr;
    }

    /**
     * Writes the header first and then the entries; setEntry2Model reads the org id from the data
     * entity.
     */
    public void setSourceData2Model(IDataModel model) {
        setHeadData2Model(model);
        setEntry2Model(model);
    }

    /**
     * Sets billstatus to A and clearsource to ADDNEW unconditionally. It fills changemode only
     * when the import left it empty, and sets clearperiod from the book FaBizUtils returns for the
     * org, when there is one.
     */
    public void setHeadData2Model(IDataModel model) {
        DynamicObject org = (DynamicObject)model.getValue("org");
        model.setValue("billstatus", BillStatus.A);

        if (model.getValue("changemode") == null) {
            // The default is cached per org id per thread, so a batch of bills for one org looks
            // it up once.
            Long defValue = (Long)ThreadCache.get("getChangeModeDefaultValue" + org.getLong("id") + "fa_clearbill", () -> FaChangeModeConfUtil.getChangeModeDefaultValue((Long)org.getPkValue(), "fa_clearbill"));
            model.setValue("changemode", defValue);
        }
        model.setValue("clearsource", FaClearSourceEnum.ADDNEW);
        if (org != null) {
            long orgId = org.getLong("id");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(Long.valueOf(orgId));
            if (mainBook != null)
                model.setValue("clearperiod", Long.valueOf(mainBook.getLong("curperiod")));
        }
    }

    /**
     * Replaces the imported rows with one row per finance card that FaUtils returns for the
     * imported assets' real cards. The user's values are copied into rowMaps before the collection
     * is cleared, because clearing drops them. insertEntryRow then matches them back by key.
     */
    public void setEntry2Model(IDataModel model) {
        DynamicObjectCollection entrys = (DynamicObjectCollection)model.getValue("detail_entry");
        if (entrys == null || entrys.size() == 0) {
            return;
        }
        // Unlike the check stage, the mode here depends on the first row's depreuse value being
        // set, not just on the column existing.
        Boolean isPartClear = Boolean.valueOf(entrys.get(0).get("depreuse") != null);
        Map<String, Map<String, Object>> rowMaps = getSourceDataMap(entrys, isPartClear);

        List<String> asseNums = new ArrayList<>();
        asseNums = entrys.stream().map(row -> row.getString("number")).collect(Collectors.toList());
        long orgId = model.getDataEntity().getLong(Fa.id("org"));
        List<DynamicObject> realCardLst = FaUtils.getRealCard(orgId, asseNums);
        List<Long> realCardIdLst = realCardLst.stream().map(dy -> Long.valueOf(dy.getLong("id"))).collect(Collectors.toList());
        Set<Object> realCardIdSet = new HashSet(realCardIdLst);
        List<DynamicObject> finCards = FaUtils.queryFinCards(realCardIdSet);
        finCards = sortFinCards(finCards, asseNums);
        // Rebuild the entry rows from the finance cards
        entrys.clear();
        // seq starts at 1 and follows the sorted card order.
        int seq = 0;
        for (DynamicObject finCard : finCards) {
            seq++;
            insertEntryRow(model, finCard, rowMaps, isPartClear, seq);
        }
    }

    /**
     * Orders finance cards by the first appearance of their number in asseNums, keeping cards with
     * the same number together in their query order. Cards whose number matches no entry in
     * asseNums are left out of the result. For input numbers B, A, B, the output is all B cards
     * followed by all A cards.
     */
    public List<DynamicObject> sortFinCards(List<DynamicObject> finCards, List<String> asseNums) {
        Map<String, List<DynamicObject>> finCardMap = finCards.stream().collect(Collectors.groupingBy(finCard -> finCard.getString("number")));
        List<DynamicObject> result = new ArrayList<>();
        List<String> hasSortKeys = new ArrayList<>();
        for (String asseNum : asseNums) {
            if (finCardMap.get(asseNum) != null && !hasSortKeys.contains(asseNum)) {
                result.addAll(finCardMap.get(asseNum));
                hasSortKeys.add(asseNum);
            }
        }
        Set<String> lastAssets = asseNums.stream().filter(assetNum -> !hasSortKeys.contains(assetNum)).collect(Collectors.toSet());
        for (String asseNum : lastAssets) {
            if (finCardMap.get(asseNum) != null && !hasSortKeys.contains(asseNum)) {
                result.addAll(finCardMap.get(asseNum));
                hasSortKeys.add(asseNum);
            }
        }
        return result;
    }

    /**
     * Appends a new row to the bill's detail collection and fills it from the finance card and its
     * real card. If rowMaps holds the row's key, fee, income, business date and remark come from
     * the import, and in partial mode the amounts are then scaled by a clear rate. In every other
     * case the card's full amounts are used with rate 1.
     */
    private void insertEntryRow(IDataModel model, DynamicObject fincard, Map<String, Map<String, Object>> rowMaps, Boolean isPartClear, int seq) {
        final DynamicObjectCollection clearBillEntrys = (DynamicObjectCollection)model.getValue("detail_entry");
        DynamicObjectType type = clearBillEntrys.getDynamicObjectType();
        DynamicObject cardEntry = new DynamicObject(type);
        clearBillEntrys.add(cardEntry);
        DynamicObject realCardDy = fincard.getDynamicObject("realcard");
        cardEntry.set("realcard", realCardDy);
        String asseNum = realCardDy.getString("number");
        // The key is built the same way as in getSourceDataMap, from the real card's number and
        // the finance card's use. A finance card whose use was not imported therefore finds no row
        // and is cleared in full.
        String key = isPartClear.booleanValue() ? String.format("%s_%s", new Object[] {asseNum, fincard.getDynamicObject("depreuse").getString("number")}) : asseNum;
        cardEntry.set("number", asseNum);
        cardEntry.set("assetname", realCardDy.getString("assetname"));
        cardEntry.set("depreuse", fincard.getDynamicObject("depreuse"));
        cardEntry.set("assetqty", realCardDy.get("assetamount"));
        cardEntry.set("measureunit", realCardDy.getDynamicObject("unit"));
        DynamicObject baseCurrencyPK = fincard.getDynamicObject(Fa.dot(new String[] {"assetbook", "basecurrency"}));
        cardEntry.set("basecurrency", baseCurrencyPK);
        cardEntry.set("fincard", fincard);
        cardEntry.set("seq", Integer.valueOf(seq));
        Boolean setFlag = Boolean.valueOf(false);
        if (rowMaps.containsKey(key)) {
            cardEntry.set("clearfare", ((Map)rowMaps.get(key)).get("clearfare"));
            cardEntry.set("clearincome", ((Map)rowMaps.get(key)).get("clearincome"));
            cardEntry.set("bizdate", ((Map)rowMaps.get(key)).get("bizdate"));
            cardEntry.set("remark", ((Map)rowMaps.get(key)).get("remark"));
            if (isPartClear.booleanValue()) {
                BigDecimal realCardNums = realCardDy.getBigDecimal("assetamount");
                BigDecimal asseValue = BigDecimal.ZERO;
                BigDecimal rate = BigDecimal.ONE;
                BigDecimal originalval = fincard.getBigDecimal("originalval");
                // Quantity 1 clears part of the value, larger quantities clear part of the count
                if (realCardNums.compareTo(BigDecimal.ONE) == 0) {
                    // Value clearing: the rate is the entered value over the original value, to 10
                    // decimals rounded half up, so 300 of 1200 gives 0.2500000000. The entered
                    // value must lie strictly between zero and the original value, or the whole
                    // import throws.
                    asseValue = getBigDecimal(((Map)rowMaps.get(key)).get("assetvalue"));
                    if (asseValue.compareTo(BigDecimal.ZERO) <= 0 || asseValue.compareTo(originalval) >= 0)
                        throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量等于1-原值部分清理,清理原值需大于0且小于资产原值。", "ClearBillImportHandler_22", "fi-fa-formplugin", new Object[0]));
                    if (originalval.compareTo(BigDecimal.ZERO) == 0) {
                        rate = BigDecimal.ONE;
                    } else {
                        rate = asseValue.divide(originalval, 10, BigDecimal.ROUND_HALF_UP);
                    }
                    cardEntry.set("isclearall", "0");
                    cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));
                } else {
                    // Quantity clearing: the rate is the cleared quantity over the card's
                    // quantity, and the value is the original value times that rate. Clearing 2 of
                    // 5 with an original value of 1000 gives rate 0.4000000000 and value 400. The
                    // cast expects clearqty stored as a BigDecimal, and the quantity must lie
                    // strictly between zero and the card's quantity.
                    BigDecimal clearQty = (BigDecimal)((Map)rowMaps.get(key)).get("clearqty");
                    if (clearQty.compareTo(BigDecimal.ZERO) <= 0 || clearQty.compareTo(realCardNums) >= 0)
                        throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量大于1-数量部分清理,清理数量需大于0且小于实物卡片资产数量。", "ClearBillImportHandler_23", "fi-fa-formplugin", new Object[0]));
                    rate = clearQty.divide(realCardNums, 10, BigDecimal.ROUND_HALF_UP);
                    asseValue = originalval.multiply(rate);
                    cardEntry.set("isclearall", "2");
                    cardEntry.set("clearqty", clearQty);
                }

                // Each scaled amount is rounded to the base currency's amount precision after
                // multiplying. So accumdepre, decval, netamount and preresidualval each become the
                // card's figure times the same rate.
                cardEntry.set("clearrate", rate);
                asseValue = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, asseValue);
                cardEntry.set("assetvalue", asseValue);
                BigDecimal accm_depre_bd = fincard.getBigDecimal("accumdepre").multiply(rate);
                accm_depre_bd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, accm_depre_bd);
                cardEntry.set("addupdepre", accm_depre_bd);
                BigDecimal decvalbd = fincard.getBigDecimal("decval").multiply(rate);
                decvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, decvalbd);
                cardEntry.set("decval", decvalbd);
                BigDecimal netamountbd = fincard.getBigDecimal("netamount").multiply(rate);
                netamountbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, netamountbd);
                cardEntry.set("netamount", netamountbd);
                BigDecimal preresidualvalbd = fincard.getBigDecimal("preresidualval").multiply(rate);
                preresidualvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK, preresidualvalbd);
                cardEntry.set("preresidualval", preresidualvalbd);
                setFlag = Boolean.valueOf(true);
            }
        }
        // Reached for rows with no imported match and for every full-clear row. Matched full-clear
        // rows keep their imported fee, income, date and remark but take the card's whole amounts,
        // rate 1 and isclearall 1.
        if (!setFlag.booleanValue()) {
            cardEntry.set("assetvalue", fincard.getBigDecimal("originalval"));
            cardEntry.set("addupdepre", fincard.getBigDecimal("accumdepre"));
            cardEntry.set("decval", fincard.getBigDecimal("decval"));
            cardEntry.set("netamount", fincard.getBigDecimal("netamount"));
            cardEntry.set("preresidualval", fincard.getBigDecimal("preresidualval"));
            cardEntry.set("clearrate", Integer.valueOf(1));
            cardEntry.set("isclearall", "1");
            cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));
        }
    }

    /**
     * Indexes the imported rows by the same key as getRowKey, so insertEntryRow can find them
     * after the collection is cleared. A later row with the same key replaces an earlier one.
     * Partial mode also keeps the entered value, the use number and the cleared quantity.
     */
    Map<String, Map<String, Object>> getSourceDataMap(DynamicObjectCollection entrys, Boolean isPartClear) {
        Map<String, Map<String, Object>> rowMaps = new HashMap<>();
        if (entrys == null || entrys.size() == 0)
            return rowMaps;
        for (DynamicObject detail : entrys) {
            String asseNum = detail.getString("number");
            String depreUse = (detail.getDynamicObject("depreuse") == null) ? "" : detail.getDynamicObject("depreuse").getString("number");
            String key = isPartClear.booleanValue() ? String.format("%s_%s", new Object[] {asseNum, depreUse}) : asseNum;
            Map<String, Object> rowMap = new HashMap<>();
            rowMap.put("number", detail.getString("number"));
            rowMap.put("clearfare", detail.get("clearfare"));
            rowMap.put("clearincome", detail.get("clearincome"));
            rowMap.put("remark", detail.getString("remark"));
            Date bizDate = detail.getDate("bizdate");
            rowMap.put("bizdate", bizDate);
            if (isPartClear.booleanValue()) {
                rowMap.put("assetvalue", detail.get("assetvalue"));
                rowMap.put("depreuse", depreUse);
                rowMap.put("clearqty", detail.getBigDecimal("clearqty"));
            }
            rowMaps.put(key, rowMap);
        }
        return rowMaps;
    }

    /**
     * Returns the number inside a reference column, or an empty string when the column is absent.
     */
    private String getNumber(Map<String, Object> sourceData, String prop) {
        if (!sourceData.containsKey(prop))
            return "";
        return getPropSimpleValue(sourceData, prop, "number");
    }

    /**
     * Expects the column to be a nested map and the property to hold a String; any other type
     * fails the cast.
     */
    private String getPropSimpleValue(Map<String, Object> sourceData, String prop, String property) {
        return (String)((Map)sourceData.get(prop)).get(property);
    }

    /**
     * Null becomes zero. A BigDecimal is returned as is, and strings and BigIntegers convert
     * exactly. Other numbers go through double, so an Integer 5 becomes 5.0 and a Float may carry
     * binary rounding. Any other type throws ClassCastException.
     */
    public BigDecimal getBigDecimal(Object value) {
        BigDecimal ret = BigDecimal.ZERO;
        if (value != null)
            if (value instanceof BigDecimal) {
                ret = (BigDecimal)value;
            } else if (value instanceof String) {
                ret = new BigDecimal((String)value);
            } else if (value instanceof BigInteger) {
                ret = new BigDecimal((BigInteger)value);
            } else if (value instanceof Number) {
                ret = BigDecimal.valueOf(((Number)value).doubleValue());
            } else {
                throw new ClassCastException("Not possible to coerce [" + value + "] from class " + value
                        .getClass() + " into a BigDecimal.");
            }
        return ret;
    }
}
