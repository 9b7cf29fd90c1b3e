/*
 * Static helpers for fixed-asset form plugins. They cover list-view selection, opening forms,
 * looking up accounting periods, main asset books and financial or physical asset cards,
 * exchange-rate resolution, and error messages about cards. Most methods build QFilter arrays and
 * run one or two queries through QueryServiceHelper, BusinessDataServiceHelper or ORM. Card
 * eligibility follows a common path: find the organisation's main book, resolve the period that
 * contains the business date, filter card versions whose period range covers that period, then
 * remove cards that FutureBizChecker reports as having later business. The class keeps no state
 * apart from constants and a logger.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.ExchangeTypeEnum;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Every member is static, so callers use the class directly and no instance state is shared
 * between calls.
 */
public class FaUtils {

    /**
     * Fully qualified class name, exposed as a public constant for use as a key.
     */
    public static final String ALGOKEY = FaUtils.class.getName();
    /**
     * Target container key into which showTabForm opens forms.
     */
    public static final String TABAP = "tabap";
    public static final String SOURCEBILLID = "sourcebillid";
    public static final String AI_DAPTRACKER = "ai_daptracker";
    public static final String VOUCHERID = "voucherid";
    public static final String BILLNO = "billno";
    public static final String ID = "id";
    public static final String GL_VOUCHER = "gl_voucher";

    public static final String FA_CLRBILL = "fa_clrbill";

    /**
     * Used only by getVouncherNumber to record that voucher numbers are no longer fetched here.
     */
    private static final Log log = LogFactory.getLog(FaUtils.class);

    /**
     * Judge if the field with its data model
     *
     * @param model given data model
     * @param field specified field
     * @return true for empty, otherwise false
     */
    public static Boolean isFieldEmpty(IDataModel model, String field) {
        // Returns true both when the model has no data entity and when the field value is null; a
        // field that is present but blank (for example an empty string) counts as not empty.
        DynamicObject dynObj = model.getDataEntity();
        return dynObj == null || dynObj.get(field) == null;
    }

    /**
     * 去掉字符串结尾的“_id”
     */
    public static String removeString_id(String str) {
        // The check is case-insensitive and needs more than three characters, so "org_ID" becomes
        // "org", while "_id" on its own is returned unchanged; a null argument throws on length().
        if (str.length() > 3 && str.substring(str.length() - 3).equalsIgnoreCase("_id")) {
            return str.substring(0, str.length() - 3);
        }
        return str;
    }

    /**
     * @param num 判断数中是否全为0
     */
    public static Boolean isZero(Object num) {
        // The whole string of num.toString() must match: "0", "000", "0." and "0.00" give true,
        // while "0.01", ".0" and "-0" give false; num must not be null.
        return Pattern.matches("(0+\\.0*)|(0+)", num.toString());
    }

    /**
     * @param date   Date对象
     * @param format pattern
     * @return 日期类型转换成字符串
     */
    public static String parseDateByFormatString(Date date, String format) {
        // A null date gives null rather than an exception, so callers must handle a null string.
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on every call because that class is not thread-safe, so
        // one instance must not be shared between threads.
        SimpleDateFormat simple = new SimpleDateFormat(format);
        return simple.format(date);
    }


    /**
     * 获取选中列表的选取条目主键值
     *
     * @param view 当前视图
     * @return 返回选中的主键
     */
    public static Object[] getSelectedPks(IFormView view) {
        Object[] pkArr = null;
        // The view must be a list view; any other IFormView fails with a ClassCastException.
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        // Primary keys are copied in selection order, so pkArr[i] belongs to the i-th selected
        // row.
        if (selectedRows.size() > 0) {
            pkArr = new Object[selectedRows.size()];
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow selectedRow = selectedRows.get(i);
                pkArr[i] = selectedRow.getPrimaryKeyValue();
            }
        } else {
            // With nothing selected the method returns an empty array, never null, so callers can
            // iterate without a null check.
            pkArr = new Object[0];
        }

        return pkArr;
    }

    /**
     * 判断列表是否是F7选取
     */
    public static boolean isF7(IFormView view) {
        // Works only when the view was opened with a ListShowParameter; the lookup flag is true
        // when the list was opened as an F7 selector.
        ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
        //_isLookUp参数
        return listShowParameter.isLookUp();
    }

    /**
     * 打开  TabForm 页面
     *
     * @param formId   表单名字
     * @param formName 表单题头
     * @param pkValue  主键id
     * @param view     视图
     */
    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view) {
        // The form always opens in EDIT status in a new main tab inside the TABAP container, and
        // it takes its parent form id from the current view's show parameter, not from the current
        // form itself.
        BaseShowParameter parameter = new BaseShowParameter();

        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey(TABAP);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);

        view.showForm(parameter);
    }

    /**
     * 根据行主键获取对应凭证的id
     */
    public static Object getRowPk(Object rowPk) {
        // The row key must be numeric text, because getVouncherId parses it with Long.parseLong.
        String rowPkv = rowPk.toString();
        return getVouncherId(rowPkv);
    }

    /**
     * 获取列表行对应分录的实体卡片Id
     */
    public static Object getRowRealCardNo(int rowIndex, IFormView view) {
        // rowIndex is a position in all rows currently on the list, not in the selected rows; the
        // entry key picks the detail entry whose real card is returned.
        ListSelectedRow selectedRow = ((IListView) view).getCurrentListAllRowCollection().get(rowIndex);
        String rowPk = selectedRow.getPrimaryKeyValue().toString();
        String rowEntryPk = selectedRow.getEntryPrimaryKeyValue().toString();
        return getRealCardId(rowPk, rowEntryPk);
    }

    /**
     * 通过rowPk来获取凭证id
     */
    public static String getVouncherId(String fid) {
        // Looks up the tracker rows that link a business bill to its voucher and returns the
        // voucher id of the first row; when there are none it returns an empty string, never null.
        // A non-numeric fid throws NumberFormatException.
        String voucherId = "";
        //通过业务单据id得到的  总账和凭证的中间表
        QFilter filterRe = new QFilter(SOURCEBILLID, "=", Long.parseLong(fid));
        QFilter[] filterRes = {filterRe};
        ORM orm = ORM.create();
        // Only the first tracker row is read, so when several rows share one source bill the
        // others are ignored.
        List<DynamicObject> listDO = orm.query(AI_DAPTRACKER, filterRes);
        DynamicObject relation = null;
        if (listDO != null && listDO.size() != 0) {
            relation = listDO.get(0);
            String voucherid = relation.getString(VOUCHERID);
            return voucherid;
        }
        return voucherId;

    }

    public static String getRealCardId(String fid, String rowEntryPk) {
        // An empty or null bill id gives null, while a bill with no matching entry gives an empty
        // string, so callers see two different "not found" values.
        if (StringUtils.isEmpty(fid)) {
            return null;
        }
        ORM.create();
        DynamicObject realcardId = BusinessDataServiceHelper.loadSingle(fid, "fa_clearbill");
        DynamicObjectCollection entrys = (DynamicObjectCollection) realcardId.get("detail_entry");
        String realCardPk = "";
        // Scans the bill's detail entries and stops at the first entry whose primary key, as text,
        // equals rowEntryPk, returning the id of that entry's real card.
        for (DynamicObject entry : entrys) {
            if (rowEntryPk.equals(String.valueOf(entry.getPkValue()))) {
                DynamicObject realCard = entry.getDynamicObject("realcard");
                realCardPk = String.valueOf(realCard.getPkValue());
                break;
            }
        }
        return realCardPk;
    }

    /**
     * 不再通过业务方获取凭证号，返回空的映射
     */
    public static Map<String, String> getVouncherNumber(List<String> fids) {
        // Always returns an empty map and ignores fids; the call only writes an info log line.
        Map<String, String> map = new HashMap<>(1);
        log.info("不通过业务方获取凭证号，已集成标准控件处理");
        return map;
    }

    /**
     * 获取默认选中的账簿（如果当前组织包含在下拉列表中，优先选中，否则选择第一个）
     *
     * @param items 下拉列表
     * @return 默认选中的要返回的组织的id
     */
    public static String getDefaultOrgId(List<ComboItem> items) {
        //获取当前组织id
        Long currOrgId = RequestContext.get().getOrgId();
        //判断下拉列表中是否包含当前组织
        for (int i = 0; i < items.size(); i++) {
            // Null items and items with an empty value are skipped; every other value must be
            // numeric text, or Long.parseLong throws.
            if (null != items.get(i) && items.get(i).getValue().length() != 0) {
                Long nextId = Long.parseLong(items.get(i).getValue());
                // Ids are compared as primitive longs. Example: current org 1001 with items "",
                // "2002", "1001" returns "1001"; with items "2002" and "3003" the method falls
                // back to "2002".
                if (nextId.longValue() == currOrgId.longValue()) {
                    return currOrgId.toString();
                }
            }
        }

        // The fallback reads the first item without a null or size check, so items must be
        // non-empty and its first element non-null.
        String defaultStr = items.get(0).getValue();

        return defaultStr;
    }

    /**
     * 根据业务日期获取期间数据
     *
     * @param date           业务日期
     * @param periodTypeDyPk 核算期间类型
     * @return 期间数据
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeDyPk) {

        // Selects a fixed field list and returns the first period by number; when no period of
        // this type covers the date it throws a KDBizException that names the date, or a blank if
        // the date is null.
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodTypeDyPk);

        if (!period.isEmpty()) {
            return period.get(0);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。",
                    "FaUtils_0",
                    "fi-fa-formplugin",
                    new Object[0]), date == null ? " " : date));
        }

    }

    /**
     * 根据业务日期及核算期间类型获取期间数据
     *
     * @param date           　业务日期
     * @param selectField    　查询的字段
     * @param periodTypeDyPk 核算期间类型
     */
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField, long periodTypeDyPk) {

        // A period matches when beginDate <= date <= enddate, so both ends are inclusive; the type
        // filter keeps periods of different calendars apart.
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodTypeDyPk);

        // Rows are ordered by period number, so the single-result overload takes the
        // lowest-numbered match when periods overlap.
        return QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, g, t}, "number");
    }

    public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse) {
        // Returns the ids of financial cards for one org and depreciation use that are open-ended,
        // meaning their endperiod equals FaCardVersion2Utils.MAX_END_PERIOD, the same value
        // filterFinCards uses when a card has no end period.
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter endperiodFil = new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD);

        DynamicObjectCollection fincard = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[]{orgFil, depreuseFil, endperiodFil});

        return fincard;
    }

    public static Map<String, Map<String, BigDecimal>> getExrates(List<Map<String, Object>> valueList) {
        // Each input map must hold "date", "exctable", "orgcur" and "cur". The result maps
        // "exctable_orgcur_cur_" plus Date.toString() of each date to a map with "excval" and
        // "indirectexrate". Dates are grouped by table and currency pair, so each group costs two
        // queries instead of one per date. A group with one date goes through getExrate; a group
        // with several dates takes the latest rate in effect on or before the first date, plus
        // every rate that takes effect inside the range, in ascending order.
        Map<String, Map<String, BigDecimal>> exrateMap = new HashMap<>(valueList.size());//最终返回的汇率值
        Map<String, List<Date>> dateMap = new HashMap<>(2);//按汇率表+原币+基准币存放交易日期list
        Map<String, Map<String, Long>> keyAndValue = new HashMap<>(2);//存放key对应的汇率表、币别id
        Map<String, List<Integer>> keyAndIndex = new HashMap<>(2);//存放key对应的下标index

        //第一步：下标按日期从小到大排好序（最新日期最大）
        valueList.sort(new Comparator<Map<String, Object>>() {
            // Sorts the caller's list in place, so the list must be mutable and its order changes;
            // any entry whose date is missing makes compareDate throw a KDBizException.
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Object date1Obj = o1.get("date");
                Date date1 = getDate(date1Obj);
                Object date2Obj = o2.get("date");
                Date date2 = getDate(date2Obj);
                //比较日期
                return compareDate(date1, date2);
            }
        });

        //第二步：按汇率表、原币、基准币对交易日期分组
        for (int i = 0; i < valueList.size(); i++) {
            // The group key joins the three ids as text; rows with equal ids share one date list,
            // in ascending order because the list was sorted first.
            Map<String, Object> value = valueList.get(i);
            Object curExchangeTableId = value.get("exctable");//汇率表
            Object curPurchaseCurrencyId = value.get("orgcur");//卡片原币币别
            Object curBaseCurrencyId = value.get("cur");//账簿基准币

            //"exchangeTableId_purchaseCurrencyId_baseCurrencyId"
            String key = getStringValue(curExchangeTableId) + "_" + getStringValue(curPurchaseCurrencyId) + "_" + getStringValue(curBaseCurrencyId);

            //是否存在"exchangeTableId_purchaseCurrencyId_baseCurrencyId"的key
            if (!dateMap.containsKey(key)) {//不存在
                // The first row of a group also records the three ids as longs; a missing id
                // becomes 0 through getLongValue.
                List<Date> dateList = new ArrayList<>(1);//默认容量为1

                //类型date
                Object dateObj = value.get("date");
                dateList.add(getDate(dateObj));

                dateMap.put(key, dateList);

                Map<String, Long> idMap = new HashMap<>(4);
                idMap.put("exchangeTableId", getLongValue(curExchangeTableId));
                idMap.put("purchaseCurrencyId", getLongValue(curPurchaseCurrencyId));
                idMap.put("baseCurrencyId", getLongValue(curBaseCurrencyId));
                keyAndValue.put(key, idMap);

                List<Integer> indexList = new ArrayList<>(1);
                indexList.add(i);
                keyAndIndex.put(key, indexList);
            } else {//存在
                // Later rows of the same group only append their date and index; duplicate dates
                // stay in the list and later produce the same result key.
                List<Date> dateList = dateMap.get(key);

                //类型date
                Object dateObj = value.get("date");
                dateList.add(getDate(dateObj));
                dateMap.put(key, dateList);

                List<Integer> indexList = keyAndIndex.get(key);
                indexList.add(i);
                keyAndIndex.put(key, indexList);
            }
        }

        //第三步：相同汇率表、原币、基准币的赋值
        for (Map.Entry<String, List<Date>> entrySet : dateMap.entrySet()) {
            //存放当前交易日期
            List<Date> values = entrySet.getValue();
            // Each group is handled alone, and its dates are removed from values as they are
            // assigned, so whatever is left in values still needs a rate.
            String key = entrySet.getKey();
            //存在多个交易日期
            if (values.size() > 1) {
                //日期排序（从小到大）
                values.sort(new Comparator<Date>() {
                    @Override
                    public int compare(Date date1, Date date2) {
                        //比较日期
                        return compareDate(date1, date2);
                    }
                });

                // firstDay and lastDay bound the range in which rate changes must be looked at.
                Date firstDay = values.get(0);
                Date lastDay = values.get(values.size() - 1);

                //同一个交易表+原币+基准币
                Map<String, Long> idMap = keyAndValue.get(key);
                // Unboxing is safe here because every group key stored an id map when it was first
                // seen.
                long exchangeTableId = idMap.get("exchangeTableId");
                long purchaseCurrencyId = idMap.get("purchaseCurrencyId");
                long baseCurrencyId = idMap.get("baseCurrencyId");

                QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableId);
                QFilter purchaseCurrencyFilter = new QFilter("orgcur", "=", purchaseCurrencyId);
                QFilter baseCurrencyFilter = new QFilter("cur", "=", baseCurrencyId);
                // Together with the descending order and top 1, this selects the single newest
                // enabled rate whose effect date is on or before the first date.
                QFilter firstDayFilter = new QFilter("effectdate", "<=", firstDay);
                QFilter enableFilter = new QFilter("enable", "=", "1");//生效
                String orderBy = "effectdate desc";//期间降序
                String orderByAsc = "effectdate asc";//期间升序
                int top = 1;

                // curValue stays empty when no rate was in effect by firstDay, so dates before the
                // first in-range rate then map to an empty rate map.
                Map<String, BigDecimal> curValue = new HashMap<>(2);

                //第一次交易日之前获取一个最靠近firstDay的生效汇率。
                DynamicObjectCollection firstDayExrates = QueryServiceHelper.query("bd_exrate_tree",
                        Fa.comma(new String[]{"orgcur", "excval", "indirectexrate"}),
                        new QFilter[]{exchangeTableFilter, purchaseCurrencyFilter, baseCurrencyFilter, firstDayFilter, enableFilter},
                        orderBy,
                        top);

                if (firstDayExrates != null && firstDayExrates.size() > 0) {
                    DynamicObject dynamicObject = firstDayExrates.get(0);
                    curValue.put("excval", dynamicObject.getBigDecimal("excval"));//直接汇率
                    curValue.put("indirectexrate", dynamicObject.getBigDecimal("indirectexrate"));//间接汇率
                }

                //获取第一日到最后一日之内的生效汇率
                QFilter lastDayFilter = new QFilter("effectdate", "<=", lastDay);//小于等于最后一天
                // The window is firstDay < effectdate <= lastDay; a rate taking effect exactly on
                // firstDay was already picked up by the first query.
                QFilter largethanFirstDayFilter = new QFilter("effectdate", ">", firstDay);//大于第一天
                //以升序排列获取出来的生效汇率即可算出每天对应的汇率
                DynamicObjectCollection otherDayExrates = QueryServiceHelper.query("bd_exrate_tree",
                        Fa.comma(new String[]{"orgcur", "excval", "indirectexrate", "effectdate"}),
                        new QFilter[]{exchangeTableFilter, purchaseCurrencyFilter, baseCurrencyFilter, largethanFirstDayFilter, lastDayFilter, enableFilter},
                        orderByAsc);

                // Three cases follow, chosen by how many rates take effect inside the window:
                // none, one or several.
                if (otherDayExrates != null) {
                    if (otherDayExrates.size() == 0) {
                        for (Date value : values) {
                            // With no rate change in the window, every date shares the same
                            // curValue map instance.
                            exrateMap.put(key + "_" + value, curValue);
                        }
                    }

                    // With exactly one change, dates before its effect date keep the earlier rate
                    // and dates on or after it take the new one.
                    if (otherDayExrates.size() == 1) {
                        DynamicObject dynamicObject = otherDayExrates.get(0);
                        Iterator<Date> iterator = values.iterator();
                        while (iterator.hasNext()) {
                            Date date = iterator.next();
                            // The dates are ascending, so the first date on or after the change
                            // date ends the run of dates that keep the earlier rate.
                            if (compareDate(date, dynamicObject.getDate("effectdate")) >= 0) {
                                break;
                            }

                            // Each early date gets its own copy of curValue rather than a shared
                            // reference.
                            Map<String, BigDecimal> curnewValue = new HashMap<>(2);
                            curnewValue.put("excval", curValue.get("excval"));
                            curnewValue.put("indirectexrate", curValue.get("indirectexrate"));

                            exrateMap.put(key + "_" + date, curnewValue);
                            iterator.remove();
                        }

                        // Every date still in values is on or after the change date and shares
                        // this new rate map.
                        Map<String, BigDecimal> curnewValue = new HashMap<>(2);
                        curnewValue.put("excval", dynamicObject.getBigDecimal("excval"));
                        curnewValue.put("indirectexrate", dynamicObject.getBigDecimal("indirectexrate"));

                        for (Date value : values) {
                            exrateMap.put(key + "_" + value, curnewValue);
                        }

                        // Skips the several-rates branch; with size 1 it would not apply anyway.
                        continue;
                    }

                    // Several changes: each rate covers the interval from its effect date up to
                    // the next rate's effect date. Example: dates Jan 5, Jan 10 and Jan 20, rate
                    // 7.0 in effect since Jan 1, and changes to 7.1 on Jan 8 and 7.2 on Jan 15
                    // give Jan 5 -> 7.0, Jan 10 -> 7.1 and Jan 20 -> 7.2.
                    if (otherDayExrates.size() > 1) {
                        otherDayExrates.sort(new Comparator<DynamicObject>() {

                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                Date date1 = o1.getDate("effectdate");
                                Date date2 = o2.getDate("effectdate");

                                return compareDate(date1, date2);
                            }

                        });

                        // storeValue starts as the rate in effect before the window and, after
                        // each pass, holds the rate just processed.
                        Map<String, BigDecimal> storeValue = new HashMap<>(2);
                        storeValue.put("excval", curValue.get("excval"));
                        storeValue.put("indirectexrate", curValue.get("indirectexrate"));

                        // keyMap groups result keys by interval and valueMap holds that interval's
                        // rate, so dates in one interval share one map.
                        Map<String, List<String>> keyMap = new HashMap<>(valueList.size());
                        Map<String, Map<String, BigDecimal>> valueMap = new HashMap<>(valueList.size());

                        for (int i = 0; i < otherDayExrates.size(); i++) {
                            // curFirstDay is always the effect date of the earliest change in the
                            // window, whatever i is; dates before it are served by the earlier
                            // rate.
                            Date curFirstDay = otherDayExrates.get(0).getDate("effectdate");
                            DynamicObject curDynamicObject = otherDayExrates.get(i);
                            DynamicObject nextDynamicObject = null;
                            if (i + 1 < otherDayExrates.size()) {
                                nextDynamicObject = otherDayExrates.get(i + 1);
                            }

                            Iterator<Date> iterator = values.iterator();
                            while (iterator.hasNext()) {
                                Date date = iterator.next();
                                // curDate and nextDate bound the half-open interval [curDate,
                                // nextDate) of the current rate.
                                Date curDate = curDynamicObject.getDate("effectdate");
                                Date nextDate = null;
                                if (nextDynamicObject != null) {
                                    nextDate = nextDynamicObject.getDate("effectdate");
                                } else {
                                    // 当前为最后一条生效汇率，取一个足够远的截止日期
                                    nextDate = new Date();
                                    // The last rate has no successor, so its interval is closed by
                                    // a date in a far-future year, which stays later than any
                                    // business date.
                                    Calendar instance = Calendar.getInstance();
                                    instance.setTime(nextDate);
                                    instance.set(Calendar.YEAR, 29999);
                                    nextDate = instance.getTime();
                                }

                                // Assigns the date to the current rate when it falls inside its
                                // interval and removes it, so later passes do not see it again.
                                if (compareDate(date, curDate) >= 0 && compareDate(date, nextDate) < 0) {
                                    // The interval key is built from the Date.toString() values of
                                    // both bounds.
                                    String dateKey = curDate + "_" + nextDate;
                                    if (!keyMap.containsKey(dateKey)) {
                                        List<String> keyList = new ArrayList<>();
                                        keyList.add(key + "_" + date);
                                        keyMap.put(dateKey, keyList);

                                        Map<String, BigDecimal> curnewValue = new HashMap<>(2);
                                        curnewValue.put("excval", curDynamicObject.getBigDecimal("excval"));
                                        curnewValue.put("indirectexrate", curDynamicObject.getBigDecimal("indirectexrate"));

                                        valueMap.put(dateKey, curnewValue);

                                        //移除
                                        iterator.remove();
                                    } else {
                                        // Further dates in an interval already seen reuse its key
                                        // list and its stored rate.
                                        List<String> keyList = keyMap.get(dateKey);
                                        keyList.add(key + "_" + date);

                                        //移除
                                        iterator.remove();
                                    }
                                } else if (compareDate(date, firstDay) >= 0 && compareDate(date, curFirstDay) < 0) {
                                    // Dates from firstDay up to the first change take the rate in
                                    // effect before the window, copied from storeValue.
                                    Map<String, BigDecimal> curnewValue = new HashMap<>(2);
                                    curnewValue.put("excval", storeValue.get("excval"));
                                    curnewValue.put("indirectexrate", storeValue.get("indirectexrate"));
                                    exrateMap.put(key + "_" + date, curnewValue);

                                    //移除
                                    iterator.remove();
                                } else {
                                    // The dates are ascending, so a date at or after nextDate
                                    // means all the remaining dates belong to later rates; the
                                    // inner loop stops and the next rate is tried.
                                    break;
                                }
                            }

                            // storeValue now holds this rate, so any date left after the last pass
                            // gets the last rate processed.
                            storeValue.put("excval", curDynamicObject.getBigDecimal("excval"));
                            storeValue.put("indirectexrate", curDynamicObject.getBigDecimal("indirectexrate"));

                            // Stops early once every date has been assigned.
                            if (values == null || values.size() == 0) {
                                break;
                            }
                        }

                        // Any date that was never assigned gets the last stored rate.
                        for (Date value : values) {
                            exrateMap.put(key + "_" + value, storeValue);
                        }

                        // Writes the grouped keys, so all dates in one interval point to the same
                        // rate map instance.
                        for (Map.Entry<String, List<String>> entry : keyMap.entrySet()) {
                            List<String> keys = entry.getValue();
                            Map<String, BigDecimal> exrates = valueMap.get(entry.getKey());
                            for (String s : keys) {
                                exrateMap.put(s, exrates);
                            }
                        }
                    }
                }
            } else {//仅有一个交易日期
                //日期
                Date date = values.get(0);
                //同一个交易表+原币+基准币
                Map<String, Long> idMap = keyAndValue.get(key);
                // A group with one date makes a single-rate query; if no rate was in effect by
                // that date, the date gets no entry at all.
                long exchangeTableId = idMap.get("exchangeTableId");
                long purchaseCurrencyId = idMap.get("purchaseCurrencyId");
                long baseCurrencyId = idMap.get("baseCurrencyId");

                Map<String, Map<String, BigDecimal>> curExrateMap = getExrate(exchangeTableId, purchaseCurrencyId, baseCurrencyId, date);
                exrateMap.putAll(curExrateMap);
            }
        }

        return exrateMap;
    }

    //获取单条汇率
    public static Map<String, Map<String, BigDecimal>> getExrate(long exchangeTableId, long sourceCurrencyId, long targetCurrencyId, Date date) {
        // The result holds at most one entry, keyed by the three ids and Date.toString() of date,
        // in the same form that getExrates produces; it is empty when no enabled rate was in
        // effect by that date.
        Map<String, Map<String, BigDecimal>> exrateMap = new HashMap<>(2);

        QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableId);
        QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyId);
        QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyId);
        // The filter is inclusive, so a rate that takes effect on the date itself counts.
        QFilter endDateFilter = new QFilter("effectdate", "<=", date);
        QFilter enableFilter = new QFilter("enable", "=", "1");//生效
        String orderBy = "effectdate desc";//期间降序
        int top = 1;

        DynamicObjectCollection lastDayExrates = QueryServiceHelper.query("bd_exrate_tree",
                Fa.comma(new String[]{"orgcur", "excval", "indirectexrate"}),
                new QFilter[]{exchangeTableFilter, sourceCurrencyFilter, targetCurrencyFilter, endDateFilter, enableFilter},
                orderBy,
                top);

        // top 1 with a descending effect date leaves at most one row, the newest rate not later
        // than date.
        if (lastDayExrates != null && lastDayExrates.size() == 1) {
            DynamicObject lastDayExrate = lastDayExrates.get(0);
            BigDecimal excval = lastDayExrate.getBigDecimal("excval");
            BigDecimal indirectexrate = lastDayExrate.getBigDecimal("indirectexrate");

            Map<String, BigDecimal> valueMap = new HashMap<>(2);
            valueMap.put("excval", excval);
            valueMap.put("indirectexrate", indirectexrate);

            String key = exchangeTableId + "_" + sourceCurrencyId + "_" + targetCurrencyId + "_" + date;
            exrateMap.put(key, valueMap);
        }

        return exrateMap;
    }

    //获取单条特定字段汇率
    public static BigDecimal getExrate(long exchangeTableId, long sourceCurrencyId, long targetCurrencyId, Date date, String exchangerateType) {
        // ExchangeTypeEnum.A selects the direct rate "excval"; any other value, null included,
        // selects "indirectexrate".
        String valueName = ExchangeTypeEnum.A.getValue().equals(exchangerateType) ? "excval" : "indirectexrate";
        //1、判断有没有此值
        Map<String, Map<String, BigDecimal>> exrateMap = getExrate(exchangeTableId, sourceCurrencyId, targetCurrencyId, date);
        if (exrateMap != null && exrateMap.size() != 0) {
            // Rebuilds the same key as the four-argument overload, which is needed to read its
            // single entry.
            String key = exchangeTableId + "_" + sourceCurrencyId + "_" + targetCurrencyId + "_" + date;
            Map<String, BigDecimal> valueMap = exrateMap.get(key);//获取出对应汇率
            // Returns BigDecimal.ZERO both when no rate exists and when the chosen field is null,
            // so a zero result does not tell these cases apart.
            BigDecimal exchangeRate = BigDecimal.ZERO;
            if (valueMap.get(valueName) != null) {
                exchangeRate = valueMap.get(valueName);
            }
            return exchangeRate;
        }
        return BigDecimal.ZERO;
    }

    public static String getStringValue(Object obj) {
        // Null maps to null rather than "null", so the text of a missing id can be told apart.
        return obj == null ? null : obj.toString();
    }

    public static long getLongValue(Object obj) {
        // Null becomes 0; any value whose text is not a plain long throws NumberFormatException.
        return obj == null ? 0 : Long.parseLong(obj.toString());
    }

    public static int compareDate(Date d1, Date d2) {
        // Null on either side throws a localized KDBizException instead of returning an order, so
        // every date being sorted or compared must be present.
        if (d1 == null || d2 == null) {
            throw new KDBizException(ResManager.loadKDString("日期不能为空",
                    "FaUtils_1",
                    "fi-fa-formplugin",
                    new Object[0]));
        } else {
            return d1.compareTo(d2);
        }
    }

    public static Date getDate(Object dateObj) {
        // Returns null for null input; the value's toString() must follow DateUtil.getShortDate's
        // pattern.
        if (dateObj == null)
            return null;

        // Any parse failure is rethrown as a localized KDBizException, so callers see no checked
        // exception.
        try {
            //转换
            Date date = DateUtil.getShortDate().parse(dateObj.toString());
            return date;
        } catch (Exception exception) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误",
                    "FaUtils_2",
                    "fi-fa-formplugin",
                    new Object[0]));
        }
    }

    /**
     * @param orgId 组织id
     * @return 组织的主账簿：id, 核算期间类型, 基准币别, 当前期间, 启用期间, 折旧制度, 状态, 使用状态
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        // 主账簿
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        // Combined with ismainbook = "1", this selects the organisation's main asset book; callers
        // treat a null result as "no main book".
        QFilter orgF = new QFilter("org", "=", orgId);
        DynamicObject mainBook =
                QueryServiceHelper.queryOne("fa_assetbook", "id,periodtype,basecurrency,curperiod,startperiod,depresystem,status,enable",
                        new QFilter[]{mainF, orgF});
        return mainBook;
    }

    public static List<Long> getCurRealCard(Date date, Long orgId) {
        // Keeps the bizperiod filter by passing includeBef as FALSE.
        return getCurRealCard(date, orgId, Boolean.FALSE);
    }

    // 获取组织下在业务日期所在期间有效的财务卡片对应的实体卡片
    public static List<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef) {
        // Returns null, not an empty list, when the org has no main book, so callers must check
        // for null.
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) return null;
        // 获取期间信息
        long periodType = mainBook.getLong("periodtype");
        // Throws through getPeriodByDate when no period of the book's period type covers the date.
        DynamicObject period = FaUtils.getPeriodByDate(date, periodType);

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // When includeBef is false, only card versions whose business period is on or before this
        // period are kept; when true, that limit is dropped.
        if (!includeBef) {
            filters.add(new QFilter("bizperiod", "<=", period.get("id")));
        }
        // endperiod >= period keeps versions that are still open in the period; the endperiod
        // bound here is inclusive.
        filters.add(new QFilter("endperiod", ">=", period.get("id")));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        // The result may hold a real card id more than once, once for each matching financial card
        // row.
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
        List<Long> cardList = new ArrayList<>();

        for (DynamicObject card : cards) {
            cardList.add(card.getLong("realcard"));
        }
        return cardList;
    }

    /**
     * 根据资产政策获取允许减值的实体卡片
     */
    @Deprecated
    public static Set<Long> getDecValCard(DynamicObject dataEntity, Long orgId,
                                          Boolean includeBef, Set<Long> readCardIds) {
        // Loads the audited asset book for the entity's org and depreciation use and then checks
        // its depreciation system's asset policy to decide which of readCardIds may be devalued.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject depreuse = dataEntity.getDynamicObject("depreuse");

        // The entity must carry non-null "org" and "depreuse" references, or getLong fails on
        // null.
        Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache(
                "fa_assetbook",
                "curperiod, depresystem",
                new QFilter[]{new QFilter("org", "=", org.getLong(ID)),
                        new QFilter("status", "=", BillStatus.C.toString()),
                        new QFilter("depreuse", "=", depreuse.getLong(ID))});
        if (assetBooks == null || assetBooks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取资产账簿出错。",
                    "FaUtils_3",
                    "fi-fa-formplugin",
                    new Object[0]));
        }
        // If several books match, the first one returned by the map's iterator is used.
        DynamicObject assetBook = assetBooks.values().iterator().next();
        DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
        if (currentPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请先维护资产组织的启用期间。",
                    "FaUtils_4",
                    "fi-fa-formplugin",
                    new Object[0]));
        }

        // The book's depresystem must be present; its "assetpolicy_entry" rows map asset
        // categories to devaluation policies.
        DynamicObject depresystem = assetBook.getDynamicObject("depresystem");
        List<DynamicObject> assetPolicy = depresystem.getDynamicObjectCollection("assetpolicy_entry");
        existsIds = filterNoDecCards(dataEntity, org, depreuse, assetPolicy, readCardIds);
        return existsIds;
    }

    //按最匹配的资产分类的资产政策，筛选允许减值的卡片
    @Deprecated
    private static Set<Long> filterNoDecCards(DynamicObject dataEntity, DynamicObject org, DynamicObject depreuse,
                                              List<DynamicObject> assetPolicy, Set<Long> readCardIds) {

        // Keeps only real cards whose financial card is audited, has the entity's depreciation
        // use, and covers the devaluation period (bizperiod <= period < endperiod), and whose
        // closest matching policy row allows devaluation.
        Set<Long> realcardids = new HashSet<>(10);
        DynamicObject devalueperiod = dataEntity.getDynamicObject("devalueperiod");

        QFilter orgFilter = new QFilter("org", "=", org.getLong(ID));
        // The entity's "devalueperiod" must be set, as its primary key bounds both period filters.
        QFilter periodFilter = new QFilter("bizperiod", "<=", devalueperiod.getPkValue());
        QFilter endperiodFilter = new QFilter("endperiod", ">", devalueperiod.getPkValue());
        QFilter finStatus = new QFilter("billstatus", "=", BillStatus.C.toString());
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreuse.getPkValue());
        QFilter realCardFilter = new QFilter("realcard", "in", readCardIds);
        QFilter[] filters = new QFilter[]{orgFilter, periodFilter, endperiodFilter, finStatus, depreuseFilter, realCardFilter};

        // The asset category's long number is read under the alias "longnumber", so the loop can
        // match it against policy categories.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", String.join(",", "realcard", "assetcat.longnumber  longnumber", "number"), filters);

        //根据资产策略明细，获取资产分类的编号
        Set<Long> catId = new HashSet<>(assetPolicy.size());
        // Every policy row must have an asset category, since its id is read without a null check.
        for (DynamicObject row : assetPolicy) {
            DynamicObject entry = row.getDynamicObject("assetcat");
            catId.add(entry.getLong(ID));
        }
        //缓存资产编码，提升效率
        DynamicObjectCollection catoryColls = QueryServiceHelper.query("fa_assetcategory",
                "id, longnumber", new QFilter[]{new QFilter("id", "in", catId)});
        // One query loads the long numbers of all policy categories instead of one lookup per row.
        Map<Long, String> catLongNumberMap = new HashMap<>(catoryColls.size());
        for (DynamicObject cat : catoryColls) {
            catLongNumberMap.put(cat.getLong(ID), cat.getString("longnumber"));
        }

        //允许减值的减值政策取值
        String DEV1 = "2";
        String DEV2 = "3";
        String DEV4 = "4";
        for (DynamicObject finCard : finCards) {
            // flg holds the smallest length difference found so far and starts above any real
            // difference, so the first matching row is always taken.
            int flg = 999;
            boolean isdevalue = false;
            // Cards without an asset category are skipped and never allowed.
            String assetcat = finCard.getString("longnumber");
            if (assetcat == null)
                continue;
            String typLongNumber = null;
            for (DynamicObject row : assetPolicy) {
                DynamicObject cat = row.getDynamicObject("assetcat");
                typLongNumber = catLongNumberMap.get(cat.getLong(ID));
                // The length difference measures how far the policy category is from the card's
                // category: 0 is the category itself, and larger values are more distant
                // ancestors.
                int diff = assetcat.length() - typLongNumber.length();
                // Example: card category "01.02.03" (length 8) with policy rows "01" (diff 6) and
                // "01.02" (diff 3) uses the "01.02" row, because 3 < 6.
                if (AssetPolicyUtil.isSelfOrAncestor(assetcat, typLongNumber) && diff < flg) {
                    flg = diff;
                    String dec = row.getString("decpolicy");
                    isdevalue = DEV1.equals(dec) || DEV2.equals(dec) || DEV4.equals(dec);
                    // An exact category match cannot be beaten, so the scan stops.
                    if (flg == 0) {
                        break;
                    }
                }
            }
            // Cards with no matching policy row, or whose closest row has any other policy value,
            // including null, are left out.
            if (isdevalue) {
                realcardids.add(finCard.getLong("realcard"));
            }
        }
        return realcardids;
    }

    @Deprecated
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds, BusyTypeDetailEnum busyType) {
        // Keeps the cards of readCardIds whose financial card is still open after the date's
        // period and was recorded by the period's end date, then removes every card that
        // FutureBizChecker reports for busyType. includeBef does not change the query here.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        // An empty set, not null, is returned when the org has no main book.
        if (mainBook == null) return existsIds;
        // 获取期间信息
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = FaUtils.getPeriodByDate(date, periodType);

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // endperiod > period is strict, unlike the inclusive bound of the two-argument overload.
        filters.add(new QFilter("endperiod", ">", period.get("id")));
        filters.add(new QFilter("realcard", "in", readCardIds));
        // Cards recorded after the period's end date are excluded, because finaccountdate must be
        // on or before it.
        filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        // A DataSet is used instead of a collection, so rows are streamed rather than loaded all
        // at once.
        DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "realcard", filterArr, null);
        // The DataSet is closed in finally, so it is released even if reading a row throws.
        try {
            while (ds.hasNext()) {
                existsIds.add(ds.next().getLong("realcard"));
            }
        } finally {
            ds.close();
        }
        // 获取存在后续业务的ids
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet<>(readCardIds), date, busyType).checkAndReturnRealCard();
        //需要去除存在后续业务的实体卡片为不可选
        existsIds.removeAll(futureBizRealCards);

        return existsIds;
    }

    @Deprecated
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds) {
        // Uses BusyTypeDetailEnum.REAL_FIN_CHG as the business type for the future-business check.
        return getCurRealCard(date, orgId, includeBef, readCardIds, BusyTypeDetailEnum.REAL_FIN_CHG);
    }

    /**
     * showErrorRealCardMsg 展示错误的实体卡片信息
     */
    public static void showErrorRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // 记录单错误，此单据存在未来业务期间的实体卡片
        if (card != null) {
            // A card overrides msg with its bill number, so callers pass either a card or prepared
            // text.
            msg = card.getString(BILLNO);
        }
        String part1 = ResManager.loadKDString("下列卡片",
                "FaUtils_5",
                "fi-fa-formplugin",
                new Object[0]);
        String part2 = ResManager.loadKDString("存在后续业务或者是未来期间入账的卡片，不可做当前业务。",
                "FaUtils_6",
                "fi-fa-formplugin",
                new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：",
                "FaUtils_7",
                "fi-fa-formplugin",
                new Object[0]);
        // A single error shows a short notification; several show a message box whose title
        // explains the reason and whose detail lists the codes in msg.
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * showErrorNoDevRealCardMsg 当不允许减值时展示错误的实体卡片信息
     */
    public static void showErrorNoDevRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // 记录单错误，此单据存在不允许减值的实体卡片
        if (card != null) {
            // Same override rule as showErrorRealCardMsg: a given card replaces msg with its bill
            // number.
            msg = card.getString(BILLNO);
        }
        String part1 = ResManager.loadKDString("下列卡片",
                "FaUtils_5",
                "fi-fa-formplugin",
                new Object[0]);
        String part2 = ResManager.loadKDString("根据资产政策不允许减值。",
                "FaUtils_8",
                "fi-fa-formplugin",
                new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：",
                "FaUtils_7",
                "fi-fa-formplugin",
                new Object[0]);
        // One card gives a notification; several give a message box with the codes in the detail
        // text.
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    public static List<DynamicObject> getRealCard(List<String> asseNums) {
        List<DynamicObject> cardList = new ArrayList<>();
        // An empty number list returns at once, so no query with an empty "in" filter is run.
        if (asseNums.size() == 0) {
            return cardList;
        }
        // Matches only non-backup, audited cards whose business status is READY.
        QFilter[] filters = getRealCardByAsseNumfilters(asseNums);
        DynamicObject[] realCards = FaBillDaoFactory.getInstance(
                "fa_card_real").query(filters);
        // The array is wrapped in a new ArrayList, so callers can add or remove items.
        cardList = new ArrayList<>(Arrays.asList(realCards));
        return cardList;
    }

    private static QFilter[] getRealCardByAsseNumfilters(List<String> asseNums) {
        // isbak is compared with the character '0', and bizstatus and billstatus with the enum
        // values themselves.
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "in", asseNums),
                new QFilter("isbak", "=", '0'),
                new QFilter("bizstatus", "=", BizStatusEnum.READY),
                new QFilter("billstatus", "=", BillStatus.C)};
        return filters;
    }

    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet) {
        // Passes null for the extra fields, so only the standard field list is loaded.
        return queryFinCardList(realCardPKSet, null);
    }

    @Deprecated
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardPKSet, Set<String> curstoms) {
        // Keys are turned into text and parsed, so Long and numeric String keys both work; any
        // other text throws NumberFormatException.
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));
        QFilter[] filters = new QFilter[]{
                new QFilter("realcard", "in", realCardSet)};
        String[] fieldArr = {"id", "realcard", "currency", "number", FaDaoOrmImpl.dot(new String[]{"realcard", "usestatus", "isdepre"}), "originalval",
                "accumdepre", "decval", "netamount", "preresidualval", "preusingamount", FaDaoOrmImpl.dot(new String[]{"assetbook", "basecurrency"}),
                FaDaoOrmImpl.dot(new String[]{"assetbook", "curperiod", "id"}), "depreuse", "isneeddepre", "bizperiod", "endperiod", "period",
                "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic", "monthorigvalchg", "monthdeprechg", "yearorigvalchg"};
        // A set merges the standard fields with the extra ones, so a field listed twice is
        // selected only once.
        Set<String> fieldSet = new HashSet<>();
        fieldSet.addAll(Arrays.asList(fieldArr));
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }
        String selector = String.join(",", fieldSet);
        // Rows are ordered by depreciation use in ascending order before filtering.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, "depreuse asc");

        // Collects the distinct book ids of the loaded cards, so each book's current period is
        // read with one query.
        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        selector = FaDaoOrmImpl.comma(new String[]{"id", "curperiod"});
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selector,
                new QFilter("id", "in", bookIdSet).toArray());

        // Maps each book id to its current period id, which filterFinCards compares with each
        // card's period range.
        Map<Object, Long> bookMap = (Map) books.stream().collect(Collectors.toMap(v -> v.get(ID), v -> v.getLong("curperiod")));

        // Keeps the card versions that are valid in their book's current period; filterFinCards
        // also zeroes month and year change amounts on the kept cards in memory.
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard)).collect(Collectors.toList());
        return finCardLst;
    }

    @Deprecated
    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet, Long depreuseId) {
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));
        // Unlike queryFinCardList, this overload limits cards to one depreciation use and has no
        // order by.
        QFilter[] filters = new QFilter[]{
                new QFilter("realcard", "in", realCardSet),
                new QFilter("depreuse", "=", depreuseId)};
        String selector = FaDaoOrmImpl.comma(new String[]{"id", "realcard", "currency", FaDaoOrmImpl.dot(new String[]{"realcard", "usestatus", "isdepre"}), "originalval",
                "accumdepre", "decval", "netamount", "preresidualval", "preusingamount", FaDaoOrmImpl.dot(new String[]{"assetbook", "basecurrency"}),
                FaDaoOrmImpl.dot(new String[]{"assetbook", "curperiod", "id"}), "depreuse", "isneeddepre", "bizperiod", "endperiod", "monthdepre", "period",
                "networth", "addupyeardepre", "yearorigvalchg", "monthorigvalchg", "monthdeprechg", "depredamount", "depremethod", "assetcat"});
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
                selector,
                filters);

        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        selector = FaDaoOrmImpl.comma(new String[]{"id", "curperiod"});
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook",
                selector,
                new QFilter("id", "in", bookIdSet).toArray());

        // The current period of each card's book drives the same validity filter as in
        // queryFinCardList.
        Map<Object, Long> bookMap = (Map) books.stream().collect(Collectors.toMap(v -> v.get(ID), v -> v.getLong("curperiod")));
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard)).collect(Collectors.toList());
        return finCardLst;
    }

    public static boolean filterFinCards(long curPeriodId, DynamicObject fincard) {
        // Returns true when bizperiod <= curPeriodId < endperiod. A missing business period counts
        // as 0, so it passes the lower bound, and a missing end period counts as MAX_END_PERIOD,
        // so the version is open-ended.
        DynamicObject bizPeriodDyn = fincard.getDynamicObject("bizperiod");
        long periodId = 0L;
        if (fincard.getDynamicObject("period") != null) {
            periodId = fincard.getDynamicObject("period").getLong("id");
        }
        long bizPeriodId = 0L;
        if (bizPeriodDyn != null) {
            bizPeriodId = fincard.getDynamicObject("bizperiod").getLong("id");
        }
        long endPeriodId = FaCardVersion2Utils.MAX_END_PERIOD;
        DynamicObject endPeriod = fincard.getDynamicObject("endperiod");
        if (endPeriod != null) {
            endPeriodId = endPeriod.getLong("id");
        }
        // The end bound is exclusive, so a version that ends in the current period is not valid in
        // it.
        boolean isRight = bizPeriodId <= curPeriodId && curPeriodId < endPeriodId;
        if (isRight) {
            //业务期间早于当前期间，本月原值变动和本月折旧变动置为0
            if (bizPeriodId < curPeriodId) {
                // Month change amounts belong to the period in which the business happened, so a
                // card carried over from an earlier period shows no change this month.
                fincard.set("monthorigvalchg", BigDecimal.ZERO);
                fincard.set("monthdeprechg", BigDecimal.ZERO);
            }
            //当前期间与业务期间不在同一年，则本年原值变动和本年累计折旧都设置为0
            if (periodId != 0 && (bizPeriodId / FaBizUtils.YEAR_PERIOD_L) < (curPeriodId / FaBizUtils.YEAR_PERIOD_L)) {
                // Integer division of the period ids by FaBizUtils.YEAR_PERIOD_L groups them by
                // year; the year amounts are zeroed only when the card has a period and its
                // business period falls in an earlier year.
                fincard.set("yearorigvalchg", BigDecimal.ZERO);
                fincard.set("addupyeardepre", BigDecimal.ZERO);
            }
        }
        return isRight;
    }

    public static DynamicObject getFinCardByNumberOrgAndDepreuse(String realNumber, long org, long depreuse) {
        QFilter realNumberFil = new QFilter("number", "=", realNumber);
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        // Matches only the open-ended version of the card, whose endperiod equals MAX_END_PERIOD,
        // and returns its id, or whatever queryOne gives when no version matches.
        QFilter endPeriodFil = new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD);

        QFilter[] filters = new QFilter[]{realNumberFil, orgFil, depreuseFil, endPeriodFil};
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);

        return finCard;
    }

    /**
     * 打开折旧测算入口
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin formPlugin, String key) {
        // Adds a hidden trigger to the grid: clicks are counted in the page cache under key as
        // "firstClickMillis:count", and the "fetchdepreinfo" control is shown when enough clicks
        // come quickly.
        AbstractGrid grid = formPlugin.getControl(key);
        grid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent e) {
                IPageCache pageCache = formPlugin.getPageCache();
                // The first click stores the current time and a count of 1.
                if (pageCache.get(key) == null) {
                    pageCache.put(key, System.currentTimeMillis() + ":" + 1);
                } else {
                    String[] arr = pageCache.get(key).split(":");
                    // Six clicks within 3000 ms of the first one make the control visible: clicks
                    // two to five raise the count to 5, and the sixth click meets count >= 5.
                    if (Integer.parseInt(arr[1]) >= 5) {
                        //如果当前时间减去点击时间的3s内在执行打开动作
                        if (((System.currentTimeMillis() - Long.parseLong(arr[0])) < 3000)) {
                            formPlugin.getView().setVisible(true, new String[]{"fetchdepreinfo"});
                        }
                        // The counter is reset after the sixth click whether or not it was fast
                        // enough, so a slow sequence starts over.
                        pageCache.remove(key);
                    } else {
                        // Keeps the first click's time and only raises the count, so the 3-second
                        // window is measured from the first click.
                        pageCache.put(key, arr[0] + ":" + (Integer.parseInt(arr[1]) + 1));
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent e) {
            }
        });
    }

    public static String getRealCardPrint(String teplateKey) {
        // Fallback template id, returned when there is no user or no usable setting.
        String defaultTemplateId = "ROW3+Q90=V6";
        Long userId = ContextUtil.getUserId();
        if (userId == null) {
            return defaultTemplateId;
        }
        // The user's setting under teplateKey is JSON; "templateid" holds a form id, and
        // "template" holds a form number.
        String settingData = UserConfigServiceHelper.getSetting(userId, teplateKey);
        if (StringUtils.isNotBlank(settingData)) {
            Map jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            Object defaultTemplate = jsonData.get("template");
            Object settingId = jsonData.get("templateid");
            // When only a number is stored, it is turned into a form id through MetadataDao.
            if (StringUtils.isBlank(settingId) && StringUtils.isNotBlank(defaultTemplate)) {
                //兼容历史数据需要根据编码转换成Id
                String baseEntity = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                settingId = baseEntity;
            }
            // The default is replaced only when a non-blank id was found.
            if (StringUtils.isNotBlank(settingId)) {
                defaultTemplateId = settingId.toString();
            }
        }
        return defaultTemplateId;
    }

    public static Set<String> getFinCommonQueryField() {
        // A new mutable set is built on every call, so callers such as queryFinCardList can add
        // fields without affecting other callers.
        return new HashSet<>(Arrays.asList("id", "realcard", "currency", "number", "originalval", "accumdepre", "decval", "netamount",
                "preresidualval", "preusingamount", "assetbook", "basecurrency", "depreuse", "isneeddepre", "bizperiod", "endperiod",
                "period", "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "monthorigvalchg", "monthdeprechg",
                "yearorigvalchg", "depredamount", "workloadunit", "finaccountdate"));
    }

    /**
     * 容纳 size 个元素不扩容的初始容量（size / 0.75 + 1）
     */
    public static int getInitialCapacity43(int size) {
        // Integer arithmetic gives, for example, size 6 -> 24 / 3 + 1 = 9, and 9 * 0.75 = 6.75
        // holds 6 entries without a resize.
        return size * 4 / 3 + 1;
    }

    public static Set<Object> getDepreMethodByType(String type) {
        // Returns the ids of depreciation methods with the given type as a set, which is empty
        // when none match.
        return QueryServiceHelper.query("fa_depremethod", ID, new QFilter[]{new QFilter("type", "=", type)}).stream()
                .map(v -> v.get(ID)).collect(Collectors.toSet());
    }

    /**
     * 业务状态不是正常（有未完成的业务）的实物卡片提示，都正常时返回空串
     */
    public static String checkRealCardBizStatus(Set<Long> realCardIds) {
        // Finds cards among realCardIds whose business status is not READY, compared by enum name.
        QFilter[] filters = {new QFilter(ID, "in", realCardIds), new QFilter("bizstatus", "!=", BizStatusEnum.READY.name())};
        List<String> numbers = QueryServiceHelper.query("fa_card_real", "number", filters, "number").stream()
                .map(v -> v.getString("number")).collect(Collectors.toList());
        // An empty string means all the given cards are READY.
        if (numbers.isEmpty()) {
            return "";
        }
        // Card numbers are sorted by number and joined with "、" into one localized message.
        return String.format(ResManager.loadKDString("卡片编码：%s 存在未完成的业务，不可做当前业务。", "FaUtils_9", "fi-fa-formplugin"),
                String.join("、", numbers));
    }

    public static boolean existsFincardByOrgAndDepreuse(long org, long depreuse) {
        // True when any financial card exists for this org and depreciation use, whatever its
        // period range.
        return QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("org", "=", org), new QFilter("depreuse", "=", depreuse)});
    }

    /** 组织下有租赁合同生成的实物卡片 */
    public static boolean existsLeaseRealCard(long org) {
        // Only the LEASECONTRACT and INITLEASECONTRACT source flags count as lease-generated.
        return QueryServiceHelper.exists("fa_card_real", new QFilter[]{new QFilter("org", "=", org),
                new QFilter("sourceflag", "in", new String[]{SourceFlagEnum.LEASECONTRACT.name(), SourceFlagEnum.INITLEASECONTRACT.name()})});
    }

    /**
     * 取字段值用于比较：基础资料取主键，日期取 yyyy-MM-dd，空值取空串
     */
    public static Object getValueFromDy(DynamicObject dy, String key) {
        // Normalizes a value so two entities can be compared with equals: null becomes "",
        // references become their primary key, dates become short-date text, and other values are
        // returned unchanged.
        Object value = dy.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return DateUtil.getShortDate().format((Date) value);
        }
        return value;
    }

    /**
     * 组织下按卡片编码取当前有效的财务卡片（含 curstoms 字段）
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardPKSet, Set<String> curstoms, Map<String, Long> number2RealIdMap,
                                                       Long orgId) {
        // Starts from a fresh common field set, so adding the extra fields changes no shared
        // state.
        Set<String> fieldSet = getFinCommonQueryField();
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }
        // A non-empty number2RealIdMap filters by card number and ignores realCardPKSet; otherwise
        // cards are filtered by real card id.
        QFilter cardFilter = number2RealIdMap != null && !number2RealIdMap.isEmpty()
                ? new QFilter("number", "in", number2RealIdMap.keySet()) : new QFilter("realcard", "in", realCardPKSet);
        QFilter[] filters = {cardFilter, new QFilter("org", "=", orgId)};
        // Cards are limited to orgId and ordered by depreciation use in ascending order.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", String.join(",", fieldSet), filters, "depreuse asc");
        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", FaDaoOrmImpl.comma(new String[]{"id", "curperiod"}),
                new QFilter("id", "in", bookIdSet).toArray());
        // Card versions outside their book's current period are dropped by filterFinCards, which
        // also zeroes month and year change amounts on the kept cards.
        Map<Object, Long> bookMap = books.stream().collect(Collectors.toMap(v -> v.get(ID), v -> v.getLong("curperiod")));
        return Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard)).collect(Collectors.toList());
    }

    /** 原始数据的财务卡片 */
    public static DynamicObject getOriFinCardByNumberOrgAndDepreuse(String realNumber, long org, Long depreuse) {
        // Picks the card row flagged as original data, rather than the open-ended version used by
        // getFinCardByNumberOrgAndDepreuse.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", realNumber), new QFilter("org", "=", org),
                new QFilter("depreuse", "=", depreuse), new QFilter("originaldata", "=", true)};
        return QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
    }

    /**
     * 建卡方式为数据卡片的实物卡片编码（逗号分隔），没有时返回空串
     */
    public static String checkDataAssetRealCard(Set<Long> realCardIds) {
        // Selects cards among realCardIds whose source flag is DATAASSET, sorted by number.
        QFilter[] filters = {new QFilter(ID, "in", realCardIds), new QFilter("sourceflag", "=", SourceFlagEnum.DATAASSET.name())};
        return QueryServiceHelper.query("fa_card_real", "number", filters, "number").stream()
                .map(v -> v.getString("number")).collect(Collectors.joining(","));
    }

    /**
     * 业务日期可做业务的实物卡片的编码（见 getCurRealCard）
     */
    public static Set<String> getCurRealCard4Future(Date date, long orgId, boolean includeBef, Set<Long> readCardIds,
                                                    Set<String> cardNumbers, BusyTypeDetailEnum busyType) {
        // Calls the six-argument getCurRealCard with no depreciation-use limit, then turns the ids
        // into card numbers.
        Set<Long> cardIds = getCurRealCard(date, orgId, includeBef, readCardIds, busyType, null);
        // Only numbers also present in cardNumbers are kept, so the result is a subset of
        // cardNumbers.
        return QueryServiceHelper.query("fa_card_real", "number", new QFilter[]{new QFilter(ID, "in", cardIds)}).stream()
                .map(v -> v.getString("number")).filter(cardNumbers::contains).collect(Collectors.toSet());
    }

    /**
     * 组织下在业务日期所在期间有效、且没有后续业务的实物卡片
     *
     * @param includeBef 只取该期间以前入账的卡片
     * @param depreuseId 折旧用途，为空时不限
     */
    public static Set<Long> getCurRealCard(Date date, long orgId, boolean includeBef, Set<Long> readCardIds,
                                           BusyTypeDetailEnum busyType, Long depreuseId) {
        // Same steps as the deprecated five-argument overload, but includeBef and depreuseId can
        // narrow the query, and the rows are read as a collection instead of a DataSet.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        // An empty set, not null, is returned when the org has no main book.
        if (mainBook == null) {
            return existsIds;
        }
        // Throws through getPeriodByDate when no period covers the date.
        DynamicObject period = FaUtils.getPeriodByDate(date, mainBook.getLong("periodtype"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // The strict bound keeps versions that are still open after this period.
        filters.add(new QFilter("endperiod", ">", period.get(ID)));
        filters.add(new QFilter("realcard", "in", readCardIds));
        // Excludes cards recorded after the period's end date.
        filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));
        // period < current period is strict, so cards recorded in the period itself are left out
        // when includeBef is true.
        if (includeBef) {
            filters.add(new QFilter("period", "<", period.get(ID)));
        }
        // A null depreuseId leaves cards of every depreciation use in the result.
        if (depreuseId != null) {
            filters.add(new QFilter("depreuse", "=", depreuseId));
        }
        for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", "realcard", filters.toArray(new QFilter[0]))) {
            existsIds.add(card.getLong("realcard"));
        }
        // readCardIds is copied before being handed to FutureBizChecker; every real card it
        // reports is removed from the result.
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet<>(readCardIds), date, busyType).checkAndReturnRealCard();
        existsIds.removeAll(futureBizRealCards);
        return existsIds;
    }

    public static List<DynamicObject> getRealCard(long orgId, List<String> asseNums) {
        // An empty list returns a new empty list without running a query.
        if (asseNums.isEmpty()) {
            return new ArrayList<>();
        }
        // Reuses the number, backup, status and audit filters and adds the org filter.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(getRealCardByAsseNumfilters(asseNums)));
        filters.add(new QFilter("org", "=", orgId));
        return new ArrayList<>(Arrays.asList(FaBillDaoFactory.getInstance("fa_card_real").query(filters.toArray(new QFilter[0]))));
    }

    public static void showErrorIsLeaseContractCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Shows the lease-contract reason through the shared showErrorCardMsg format.
        showErrorCardMsg(errCount, msg, card, ResManager.loadKDString("是租赁合同生成的卡片，不可做当前业务。", "FaUtils_10", "fi-fa-formplugin"), view);
    }

    public static void showErrorIsCurPeriodCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Shows the recorded-in-the-current-period reason through the shared format.
        showErrorCardMsg(errCount, msg, card, ResManager.loadKDString("是当前期间入账的卡片，不可做当前业务。", "FaUtils_11", "fi-fa-formplugin"), view);
    }

    public static void showErrorSourceFlagRealCardMsg(int errCount, String msg, String reason, IFormView view) {
        // Passes a null card, so msg is shown as given together with the caller's reason.
        showErrorCardMsg(errCount, msg, null, reason, view);
    }

    private static void showErrorCardMsg(int errCount, String msg, DynamicObject card, String reason, IFormView view) {
        // Shared by the three wrappers above: a given card replaces msg with its bill number.
        if (card != null) {
            msg = card.getString(BILLNO);
        }
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_7", "fi-fa-formplugin");
        // One card gives a notification with its code and the reason; several give a message box
        // whose title holds the reason and whose detail lists the codes.
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + reason);
        } else {
            view.showMessage(ResManager.loadKDString("下列卡片", "FaUtils_5", "fi-fa-formplugin") + reason, part3 + msg, MessageTypes.Default);
        }
    }

}
