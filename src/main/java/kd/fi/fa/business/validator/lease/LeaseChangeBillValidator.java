/*
 * Validates a lease change bill before submit and returns a list of messages rather than throwing.
 * The checks are: both contracts present, the original contract in normal status, at least one
 * change item, and an end date no earlier than the start date. It also checks for a non-negative
 * discount rate, and that each payment rule lies within the lease term with its end not before its
 * start.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;

/**
 * 租赁变更单提交校验：原合同状态、变更项目及变更后合同的租赁期、折现率、付款规则
 */
public class LeaseChangeBillValidator {

    public static List<String> validate4Submit(DynamicObject changeBill, DynamicObject chgContract, DynamicObject oriContract) {
        List<String> errors = new ArrayList<>(2);
        // Returns at once, since every later check needs both contracts.
        if (oriContract == null || chgContract == null) {
            errors.add(ResManager.loadKDString("未找到变更前或变更后的租赁合同。", "LeaseChangeBillValidator_0", "fi-fa-formplugin"));
            return errors;
        }
        // Only bizstatus A passes; any other value, including null, is reported.
        if (!LeaseContractBizStatus.A.name().equals(oriContract.getString("bizstatus"))) {
            errors.add(ResManager.loadKDString("合同业务状态不是“正常”，请先完成相关业务后再变更。", "LeaseChangeBillValidator_1", "fi-fa-formplugin"));
        }
        if (changeBill.getDynamicObjectCollection("changeitems").isEmpty()) {
            errors.add(ResManager.loadKDString("请选择变更项目。", "LeaseChangeBillValidator_2", "fi-fa-formplugin"));
        }
        Date startDate = chgContract.getDate("leasestartdate");
        Date endDate = chgContract.getDate("leaseenddate");
        // A missing start or end date skips this check. An equal start and end pass.
        if (startDate != null && endDate != null && endDate.before(startDate)) {
            errors.add(ResManager.loadKDString("变更后租赁结束日不能早于租赁开始日。", "LeaseChangeBillValidator_3", "fi-fa-formplugin"));
        }
        BigDecimal discountRate = chgContract.getBigDecimal("discountrate");
        // signum is used so that zero, at any scale, passes.
        if (discountRate != null && discountRate.signum() < 0) {
            errors.add(ResManager.loadKDString("年折现率不能小于0。", "LeaseChangeBillValidator_4", "fi-fa-formplugin"));
        }
        DynamicObjectCollection payRules = chgContract.getDynamicObjectCollection("payruleentryentity");
        for (DynamicObject payRule : payRules) {
            Date ruleStart = payRule.getDate("startdate");
            Date ruleEnd = payRule.getDate("enddate");
            // Each condition is skipped when one of its dates is null. A rule starting on the
            // lease start or ending on the lease end is inside the term.
            boolean outOfTerm = (ruleStart != null && startDate != null && ruleStart.before(startDate))
                    || (ruleEnd != null && endDate != null && ruleEnd.after(endDate))
                    || (ruleStart != null && ruleEnd != null && ruleEnd.before(ruleStart));
            if (outOfTerm) {
                // The row number reported is the rule's own seq field, not its position in the
                // loop.
                errors.add(String.format(ResManager.loadKDString("付款规则第%s行：付款期间须在租赁期内。", "LeaseChangeBillValidator_5", "fi-fa-formplugin"), payRule.getInt("seq")));
            }
        }
        return errors;
    }
}
