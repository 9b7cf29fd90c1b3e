/*
 * Shared lookups for asset books and accounting periods, plus two form helpers. Book queries
 * filter fa_assetbook by org and put the main book first, then sort by number; getAsstBookByOrg
 * returns only the main book, whose current period dates drive setDate. Period helpers load
 * bd_period records from the cache and move by position within one period type, skipping
 * adjustment periods. checkChangeStatus and isEmptyValue compare before and after values, and
 * realCard2RealCardBaseData copies properties with the same name from one type to another.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 资产账簿、会计期间等业务公共方法
 */
public class FaBizUtils {

    /** 期间id的末两位为期号，除以该值得到“期间类型+年度” */
    public static final long YEAR_PERIOD_L = 100L;

    private static final String ASSETBOOK = "fa_assetbook";
    private static final String PERIOD = "bd_period";
    /**
     * One column list is shared by the book queries and loads, so every book they return has the
     * same fields.
     */
    private static final String BOOK_FIELDS = "id,number,name,org,depreuse,ismainbook,curperiod,startperiod,periodtype,basecurrency,depresystem,status,enable";

    /** 组织的全部账簿，主账簿在前 */
    public static DynamicObjectCollection getAllBookByOrg(long orgId) {
        // Sorting ismainbook descending puts true first, so index 0 is the main book when the org
        // has one.
        return QueryServiceHelper.query(ASSETBOOK, BOOK_FIELDS, new QFilter("org", "=", orgId).toArray(), "ismainbook desc,number");
    }

    public static List<DynamicObject> getAsstBooksByOrg(long orgId) {
        return getAllBookByOrg(orgId);
    }

    /** 组织的已启用账簿（完整数据包） */
    public static List<DynamicObject> getEnableAsstBooksByOrg(Long orgId) {
        // A book counts as enabled only when enable is "1" and status is "C".
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
        return Arrays.asList(BusinessDataServiceHelper.load(ASSETBOOK, BOOK_FIELDS, filters, "ismainbook desc,number"));
    }

    /** 组织的账簿（完整数据包），主账簿在前，其余按编码 */
    public static List<DynamicObject> loadAssetBookByOrgOrder(long orgId) {
        return Arrays.asList(BusinessDataServiceHelper.load(ASSETBOOK, BOOK_FIELDS, new QFilter("org", "=", orgId).toArray(),
                "ismainbook desc,number"));
    }

    /**
     * 组织的主账簿：id、折旧用途、当前期间及其起止日期、期间类型
     */
    public static DynamicObject getAsstBookByOrg(long orgId) {
        // The current period's begin and end dates are aliased begindate and enddate, the names
        // setDate reads.
        return getAsstBookByOrg(orgId, "id,depreuse,curperiod,periodtype,basecurrency,curperiod.begindate begindate,curperiod.enddate enddate");
    }

    public static DynamicObject getAsstBookByOrg(long orgId, String selectFields) {
        // queryOne returns null when the org has no main book.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)};
        return QueryServiceHelper.queryOne(ASSETBOOK, selectFields, filters);
    }

    /**
     * 各账簿的当前期间不一致时返回提示，一致时返回 null
     */
    public static String checkOrgBookCurPeriodEqual(long orgId) {
        DynamicObjectCollection books = getAllBookByOrg(orgId);
        // Counts distinct current periods: three books where two share a period give 2 and the
        // message is returned, while an org with no books gives 0 and null.
        long count = books.stream().map(v -> v.getLong("curperiod")).distinct().count();
        if (count > 1) {
            return ResManager.loadKDString("核算组织下各资产账簿的当前期间不一致，请先将各账簿结账到同一期间。", "FaBizUtils_0", "fi-fa-formplugin");
        }
        return null;
    }

    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int offset) {
        return queryNeighborPeriod(period.get("id"), offset);
    }

    /**
     * 同一期间类型下（不含调整期）向后(正数)或向前(负数)第 offset 个期间，没有时返回 null
     */
    public static DynamicObject queryNeighborPeriod(Object periodId, int offset) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("periodtype", "=", period.getLong("periodtype_id")), new QFilter("isadjustperiod", "=", false)};
        // All non-adjustment periods of the type, ordered by begin date, form the sequence that
        // offset moves along.
        List<Object> ids = QueryServiceHelper.query(PERIOD, "id", filters, "begindate").stream()
                .map(v -> v.get("id")).collect(Collectors.toList());
        int index = ids.indexOf(period.getPkValue());
        int target = index + offset;
        // An adjustment period is not in this list, so its index is -1 and it has no neighbor; a
        // target before the start or past the end also gives null.
        if (index < 0 || target < 0 || target >= ids.size()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(ids.get(target), PERIOD);
    }

    /**
     * 同比期间：上一年度同一期号的期间（offset 为在其上再前后偏移的期数，0 即上年同期）
     */
    public static DynamicObject queryYoYPeriod(Object periodId, int offset) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        // Moves back one year and adds offset to the period number, so number 3 with offset -1
        // asks for number 2 of the previous year; the offset is never carried into another year.
        QFilter[] filters = {new QFilter("periodtype", "=", period.getLong("periodtype_id")),
                new QFilter("periodyear", "=", period.getInt("periodyear") - 1),
                new QFilter("periodnumber", "=", period.getInt("periodnumber") + offset),
                new QFilter("isadjustperiod", "=", false)};
        DynamicObject yoy = QueryServiceHelper.queryOne(PERIOD, "id", filters);
        return yoy == null ? null : BusinessDataServiceHelper.loadSingleFromCache(yoy.get("id"), PERIOD);
    }

    /**
     * 变更前后的值是否有变化；不支持变更为空时，变更后为空视为未变更
     */
    public static Boolean checkChangeStatus(Object before, Object after, boolean changeEmpty) {
        // This runs first, so when changeEmpty is false, clearing a value never counts as a
        // change, whatever the before value was.
        if (!changeEmpty && isEmptyValue(after)) {
            return Boolean.FALSE;
        }
        // Base data values are compared by primary key, not by content.
        if (before instanceof DynamicObject) {
            before = ((DynamicObject) before).getPkValue();
        }
        if (after instanceof DynamicObject) {
            after = ((DynamicObject) after).getPkValue();
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as unchanged, which equals would not
        // allow.
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) != 0;
        }
        // Two values that are empty in different forms, such as null before and 0L after, count as
        // unchanged.
        if (isEmptyValue(before) && isEmptyValue(after)) {
            return Boolean.FALSE;
        }
        // Remaining values are compared as strings, so Long 5 and String "5" are equal, while null
        // against "x" compares "null" with "x" and counts as changed.
        return !Objects.equals(String.valueOf(before), String.valueOf(after));
    }

    static boolean isEmptyValue(Object value) {
        if (value == null || StringUtils.isBlank(value)) {
            return true;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        // A DynamicObject counts as empty when its primary key prints as "0".
        return value instanceof DynamicObject && "0".equals(String.valueOf(((DynamicObject) value).getPkValue()));
    }

    /**
     * 实物卡片数据包转为实物卡片基础资料数据包（同名属性取值）
     */
    public static DynamicObject realCard2RealCardBaseData(DynamicObject realCard, DynamicObjectType baseDataType) {
        DynamicObject baseData = new DynamicObject(baseDataType);
        for (IDataEntityProperty prop : baseDataType.getProperties()) {
            String name = prop.getName();
            // Collection properties are skipped, so entry rows are not copied, and properties
            // missing from the real card keep their defaults.
            if (!(prop instanceof ICollectionProperty) && realCard.containsProperty(name)) {
                baseData.set(name, realCard.get(name));
            }
        }
        return baseData;
    }

    /**
     * 按组织主账簿的当前期间设置日期控件的可选范围；新增时默认当天，当天不在当前期间时取期末
     *
     * @param onlyMinDate 只限制最早日期（允许录入以后期间的日期）
     */
    public static void setDate(IFormView view, String dateKey, DateEdit dateEdit, boolean onlyMinDate, boolean isAddNew) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        if (org == null || dateEdit == null) {
            return;
        }
        DynamicObject mainBook = getAsstBookByOrg(org.getLong("id"));
        // Without a main book or a begin date for its current period, the control is left without
        // limits.
        if (mainBook == null || mainBook.getDate("begindate") == null) {
            return;
        }
        Date beginDate = mainBook.getDate("begindate");
        Date endDate = mainBook.getDate("enddate");
        dateEdit.setMinDate(beginDate);
        if (!onlyMinDate) {
            dateEdit.setMaxDate(endDate);
        }
        if (isAddNew) {
            Date today = DateUtil.stripTime(Calendar.getInstance().getTime());
            boolean inPeriod = DateUtil.compareShortDate(beginDate, today) <= 0 && DateUtil.compareShortDate(today, endDate) <= 0;
            // Today is set without a time of day; if it lies outside the current period, the
            // period end is used, so a March period opened in April defaults to 31 March.
            view.getModel().setValue(dateKey, inPeriod ? today : DateUtil.stripTime(endDate));
        }
    }
}
