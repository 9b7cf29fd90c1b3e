/*
 * Checks the expected usage amount and the depreciated amount of a financial card, returning
 * messages that start with the card number. Sign and order are checked first, then decimal places:
 * when the method's type is 5, the limit is the workload unit's precision; otherwise both values
 * must be whole numbers.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务卡片数据校验
 */
public class CheckFaFinCardDataUtil {

    /**
     * 校验预计使用期间数（工作量法为预计工作总量）与已折旧期间数（已折旧工作量）
     *
     * @return 错误信息，没有错误时为空集合
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workLoadUnit, Object preUsingAmount,
            Object depredAmount, Object number) {
        // A LinkedHashSet keeps the messages in the order the checks add them.
        Set<String> errors = new LinkedHashSet<>(2);
        // Null amounts count as zero, so a null passes every check below.
        BigDecimal preUsing = preUsingAmount == null ? BigDecimal.ZERO : (BigDecimal) preUsingAmount;
        BigDecimal depred = depredAmount == null ? BigDecimal.ZERO : (BigDecimal) depredAmount;
        boolean workLoad = depreMethod != null && "5".equals(((DynamicObject) depreMethod).getString("type"));
        // The order check runs only when neither value is negative, so a card gets at most one of
        // these two messages.
        if (preUsing.signum() < 0 || depred.signum() < 0) {
            errors.add(String.format(ResManager.loadKDString("%s：预计使用期间数（工作总量）和已折旧期间数（工作量）不能为负数。",
                    "CheckFaFinCardDataUtil_0", "fi-fa-formplugin"), number));
        } else if (depred.compareTo(preUsing) > 0) {
            errors.add(String.format(ResManager.loadKDString("%s：已折旧期间数（工作量）不能大于预计使用期间数（工作总量）。",
                    "CheckFaFinCardDataUtil_1", "fi-fa-formplugin"), number));
        }
        if (workLoad) {
            if (workLoadUnit == null) {
                errors.add(String.format(ResManager.loadKDString("%s：工作量法的卡片请填写“工作量单位”。",
                        "CheckFaFinCardDataUtil_2", "fi-fa-formplugin"), number));
            } else {
                int precision = ((DynamicObject) workLoadUnit).getInt("precision");
                // With precision 2, a total of 100.125 fails, while 100.10 passes because trailing
                // zeros are stripped first.
                if (scale(preUsing) > precision || scale(depred) > precision) {
                    errors.add(String.format(ResManager.loadKDString("%1$s：预计工作总量和已折旧工作量的小数位数不能超过工作量单位的精度%2$s。",
                            "CheckFaFinCardDataUtil_3", "fi-fa-formplugin"), number, precision));
                }
            }
        } else if (scale(preUsing) > 0 || scale(depred) > 0) {
            errors.add(String.format(ResManager.loadKDString("%s：预计使用期间数和已折旧期间数必须为整数。",
                    "CheckFaFinCardDataUtil_4", "fi-fa-formplugin"), number));
        }
        return errors;
    }

    private static int scale(BigDecimal value) {
        // Stripping can give a negative scale, as 100 becomes 1E+2, so the result is clamped to 0
        // and whole numbers count as having no decimals.
        return Math.max(value.stripTrailingZeros().scale(), 0);
    }
}
