/*
 * Shared helpers for change bills. They cover depreciation method id lookups by type, the list of
 * required card fields, and change detection delegated to FaBizUtils.checkChangeStatus. They also
 * classify a change type by the topics of its change items, test whether an audited change bill
 * retroactively changed the booking date, and color changed cells of a grid entry red. Each query
 * helper runs a new query on every call; nothing is cached between calls.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

/**
 * 变更单公共方法
 */
public class FaChangeBillUtil {

    private static final String FA_CARD_REAL = "fa_card_real";
    private static final String FA_CARD_FIN = "fa_card_fin";
    /**
     * Foreground color applied by setEntryCellStyleChange to after-value cells that differ from
     * their before-value.
     */
    private static final String COLOR_CHANGED = "#FF0000";

    /** 卡片上的必录字段（折旧方法、预计使用期间数只在卡片需计提时必录） */
    private static final List<String> MUST_FIELDS = Arrays.asList("assetname", "assetcat", "unit", "assetamount", "usestatus",
            "realaccountdate", "headusedept", "currency", "originalval");

    public static Set<Object> getAllTypeIsWorkLoad() {
        return getDepreMethodIdsByType("5");
    }

    public static Set<Object> getAllTypeIsDayDepre() {
        return getDepreMethodIdsByType("51");
    }

    /**
     * Returns a new mutable set of method ids whose type matches exactly; the set is empty when no
     * method has that type.
     */
    private static Set<Object> getDepreMethodIdsByType(String type) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id", new QFilter("type", "=", type).toArray())) {
            ids.add(method.getLong("id"));
        }
        return ids;
    }

    /**
     * Returns the shared constant list itself, not a copy. The list comes from Arrays.asList, so
     * add or remove throws, and set would change the list for every caller.
     */
    public static List<String> hasMustField() {
        return MUST_FIELDS;
    }

    /** 变更后的值为空 */
    public static boolean checkEmptyField(String value) {
        return StringUtils.isBlank(value);
    }

    /**
     * 变更明细行是否有变化；不支持变更为空时，变更后为空视为未变更
     */
    public static boolean checkChangeStatus(DynamicObject fieldEntry, boolean changeEmpty) {
        // Both values are read as strings from the beforevalue and aftervalue fields before
        // comparing.
        return FaBizUtils.checkChangeStatus(fieldEntry.getString("beforevalue"), fieldEntry.getString("aftervalue"), changeEmpty);
    }

    /** 变更项id -> 变更主题（fa_card_real / fa_card_fin） */
    public static Map<Long, String> getChangeItemMap() {
        Map<Long, String> result = new HashMap<>();
        // An empty filter array means no condition, so every change item is read.
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "id,topic", new QFilter[0])) {
            result.put(item.getLong("id"), item.getString("topic"));
        }
        return result;
    }

    /**
     * 变更类型的业务类型：只有实物卡片变更项为实物变动，只有财务卡片变更项为财务变动，否则为实物及财务变动
     */
    public static BusyTypeDetailEnum getChangeTypeDetail4F7(DynamicObject changeType, Map<Long, String> changeItemId2Topic) {
        // Example: items with topics fa_card_real and fa_card_fin give a set of size 2, so the
        // method returns REAL_FIN_CHG.
        Set<String> topics = new HashSet<>(2);
        for (DynamicObject row : changeType.getDynamicObjectCollection("changetypeentry")) {
            // An item id missing from the map adds a null topic. For example, {fa_card_real, null}
            // has size 2 and falls through to REAL_FIN_CHG. A change type with no entry rows gives
            // an empty set and also falls through to REAL_FIN_CHG.
            topics.add(changeItemId2Topic.get(row.getLong("changeitem_id")));
        }
        if (topics.size() == 1 && topics.contains(FA_CARD_REAL)) {
            return BusyTypeDetailEnum.REAL_CHG;
        }
        if (topics.size() == 1 && topics.contains(FA_CARD_FIN)) {
            return BusyTypeDetailEnum.FIN_CHG;
        }
        return BusyTypeDetailEnum.REAL_FIN_CHG;
    }

    /**
     * 卡片是否使用过“追溯调整”：有已审核的变更单以非未来适用的方式变更了入账日期
     */
    public static boolean getIsAccdate(long realCardMasterId) {
        // The check is an existence test on fa_change_dept. The bill must be in status C, and the
        // filters require master id, field realaccountdate and isadjustdepre1 false.
        QFilter[] filters = {new QFilter("billstatus", "=", BillStatus.C.name()),
                new QFilter("fieldentry.realcard1.masterid", "=", realCardMasterId),
                new QFilter("fieldentry.field", "=", "fa_card_real.realaccountdate"),
                new QFilter("fieldentry.isadjustdepre1", "=", false)};
        return QueryServiceHelper.exists("fa_change_dept", filters);
    }

    /**
     * 变更后的值与变更前不同的单元格标红
     *
     * @param isAll        全部行，否则只处理 changedRows 中的行及 changedField 字段
     * @param prefix       分录字段前缀（如 m_），字段为 前缀+bef_/aft_+变更项
     */
    public static void setEntryCellStyleChange(boolean changeEmpty, boolean isAll, IDataModel model, EntryGrid grid, String changeItemKey,
                                               String entryName, String prefix, Object changedRows, Object changedField) {
        // Without a change item value or a grid, no styles are applied at all.
        DynamicObjectCollection changeItems = (DynamicObjectCollection) model.getValue(changeItemKey);
        if (changeItems == null || grid == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // When isAll is false, changedRows must be a List. Rows are matched with contains, and
            // a null changedRows skips every row.
            if (!isAll && (changedRows == null || !((List<?>) changedRows).contains(row))) {
                continue;
            }
            for (DynamicObject changeItem : changeItems) {
                DynamicObject item = changeItem.getDynamicObject("fbasedataid");
                String itemKey = item.getString("number");
                // changeapplykey replaces the item number as the column suffix only when no prefix
                // is given and the key is not blank.
                if (StringUtils.isEmpty(prefix) && item.containsProperty("changeapplykey") && StringUtils.isNotBlank(item.getString("changeapplykey"))) {
                    itemKey = item.getString("changeapplykey");
                }
                String befKey = prefix + "bef_" + itemKey;
                String aftKey = prefix + "aft_" + itemKey;
                // When isAll is false and changedField is given, only the column whose after-key
                // equals changedField is styled.
                boolean otherField = !isAll && changedField != null && !aftKey.equals(changedField);
                // Change items without both a before and an after column on this row are skipped.
                if (otherField || !row.containsProperty(befKey) || !row.containsProperty(aftKey)) {
                    continue;
                }
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(aftKey);
                // Unchanged cells still get a style, with a null color, rather than being left out
                // of the list.
                style.setForeColor(FaBizUtils.checkChangeStatus(row.get(befKey), row.get(aftKey), changeEmpty) ? COLOR_CHANGED : null);
                styles.add(style);
            }
        }
        // All styles are applied in one call, even when the list is empty.
        grid.setCellStyle(styles);
    }
}
