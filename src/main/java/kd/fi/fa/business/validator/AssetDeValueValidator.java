/*
 * Checks the rows of an asset impairment bill being imported and returns all error messages
 * instead of stopping at the first. For each row, in 1-based order, it checks the impairment
 * amount against zero and the remaining net amount. It also checks that the business date lies
 * between the start of the impairment period and the end of the following period. When vouchers
 * are not summarized into several, all rows must share one business date.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.utils.FaBizUtils;

// 资产减值单校验
public class AssetDeValueValidator {

    public static List<String> validateForImport(DynamicObject bill, boolean enableSumMutilVoucher) {
        List<String> errors = new ArrayList<>();
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        Date minDate = null;
        Date maxDate = null;
        if (devaluePeriod != null) {
            // If no next period exists, the window ends at the impairment period's own end date.
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(devaluePeriod, 1);
            minDate = devaluePeriod.getDate("begindate");
            maxDate = (nextPeriod == null ? devaluePeriod : nextPeriod).getDate("enddate");
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
        Set<Date> bizDates = new HashSet<>();
        int row = 0;
        for (DynamicObject entry : entries) {
            // The counter is 1-based, matching the row number shown to the user.
            row++;
            BigDecimal decval = entry.getBigDecimal("decval");
            BigDecimal networth = entry.getBigDecimal("networth");
            BigDecimal accumDevalue = entry.getBigDecimal("accumdevalue");
            // A null or non-positive amount is reported and skips the net-amount check for that
            // row.
            if (decval == null || decval.compareTo(BigDecimal.ZERO) <= 0) {
                errors.add(String.format(ResManager.loadKDString("减值明细第%s行：本次减值金额必须大于0。",
                        "AssetDeValueValidator_0", "fi-fa-formplugin"), row));
            } else if (networth != null && decval.compareTo(accumDevalue == null ? networth : networth.subtract(accumDevalue)) > 0) {
                // 减值后资产净额（净值-累计减值准备）不能为负
                errors.add(String.format(ResManager.loadKDString("减值明细第%s行：本次减值金额不能大于资产净额（资产净值-累计减值准备）。",
                        "AssetDeValueValidator_1", "fi-fa-formplugin"), row));
            }
            Date bizDate = entry.getDate("bizdate");
            // Skipped when the row has no date or the bill has no impairment period. Both ends of
            // the window are inclusive.
            if (bizDate != null && minDate != null && (bizDate.before(minDate) || bizDate.after(maxDate))) {
                errors.add(String.format(ResManager.loadKDString("减值明细第%s行：业务日期须在减值期间开始日至下一期间结束日之间。",
                        "AssetDeValueValidator_2", "fi-fa-formplugin"), row));
            }
            if (bizDate != null) {
                // Dates are compared to the millisecond, so two times on the same day count as
                // different dates.
                bizDates.add(bizDate);
            }
        }
        // 不汇总生成多张凭证时，一张减值单只生成一张凭证，业务日期须一致
        if (!enableSumMutilVoucher && bizDates.size() > 1) {
            errors.add(ResManager.loadKDString("减值明细的业务日期须一致。", "AssetDeValueValidator_3", "fi-fa-formplugin"));
        }
        return errors;
    }
}
