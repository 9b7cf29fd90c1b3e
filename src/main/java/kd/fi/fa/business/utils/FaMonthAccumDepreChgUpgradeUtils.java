/*
 * Fills accumulated depreciation that was left unrecorded on the entries of audited bills. Clear
 * bills get a value taken from the financial card. Split bills copy the after-split accumulated
 * depreciation into the monthly change field. Both paths query ids, load full bills and save only
 * the bills that had a row changed.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 累计折旧变动升级：补齐已审核清理单、拆分单分录上未记录的累计折旧
 */
public class FaMonthAccumDepreChgUpgradeUtils {

    /**
     * 清理单：清理累计折旧为 0 的明细，按财务卡片累计折旧 × 清理比例（全部清理为 1，否则清理数量/资产数量）补齐
     *
     * @param startYear 清理期间起始年度，null 不限
     * @param endYear   清理期间结束年度，null 不限
     */
    public static void upgradeAccumDepre2ClearBill(Integer startYear, Integer endYear) {
        // Both year bounds are inclusive and optional; with both null, every audited clear bill is
        // processed.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("billstatus", "=", BillStatus.C.name()));
        if (startYear != null) {
            filters.add(new QFilter("clearperiod.periodyear", ">=", startYear));
        }
        if (endYear != null) {
            filters.add(new QFilter("clearperiod.periodyear", "<=", endYear));
        }
        DynamicObject[] bills = loadBills("fa_clearbill", filters.toArray(new QFilter[0]));
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("detail_entry")) {
                DynamicObject finCard = row.getDynamicObject("fincard");
                // Rows that already hold a nonzero addupdepre are left as they are.
                if (finCard == null || row.getBigDecimal("addupdepre").signum() != 0) {
                    continue;
                }
                BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                // Example: accumulated depreciation 1000, clear quantity 3 and asset quantity 8
                // give 1000×3/8 = 375.00, rounded HALF_UP to 2 decimals. When the row is a full
                // clear or the asset quantity is zero, the whole 1000 is used.
                if (!row.getBoolean("isclearall") && row.getBigDecimal("assetqty").signum() != 0) {
                    accumDepre = accumDepre.multiply(row.getBigDecimal("clearqty"))
                            .divide(row.getBigDecimal("assetqty"), 2, RoundingMode.HALF_UP);
                }
                row.set("addupdepre", accumDepre);
                changed = true;
            }
            if (changed) {
                changedBills.add(bill);
            }
        }
        save(changedBills);
    }

    /**
     * 拆分单：拆分后卡片本月累计折旧变动为 0 的，取其拆入的累计折旧
     */
    public static void upgradeAccumDepre2SplitBill() {
        DynamicObject[] bills = loadBills("fa_assetsplitbill", new QFilter("billstatus", "=", BillStatus.C.name()).toArray());
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("assetsplitentry")) {
                for (DynamicObject subRow : row.getDynamicObjectCollection("subassetsplitentry")) {
                    BigDecimal accumDepre = subRow.getBigDecimal("aft_accumdepre");
                    // Only subrows with a zero monthly change and a nonzero after-split value are
                    // updated. A subrow with both values at zero stays untouched.
                    if (subRow.getBigDecimal("aft_monthaccumdeprechg").signum() == 0 && accumDepre.signum() != 0) {
                        subRow.set("aft_monthaccumdeprechg", accumDepre);
                        changed = true;
                    }
                }
            }
            if (changed) {
                changedBills.add(bill);
            }
        }
        save(changedBills);
    }

    /**
     * Bills are loaded in two steps, ids first and then full objects, so their entries can be
     * edited and saved.
     */
    private static DynamicObject[] loadBills(String entityName, QFilter[] filters) {
        Object[] ids = QueryServiceHelper.query(entityName, "id", filters).stream().map(v -> v.getLong("id")).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The save call is skipped when no bill changed.
     */
    private static void save(List<DynamicObject> bills) {
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }
}
