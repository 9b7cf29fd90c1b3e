/*
 * Decides whether a change item, or a before or after field built from it, is one of the items
 * that can take the future-apply or retroactive-adjust choice.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.List;

public class ChangeBillUtils {

    // 可选择“未来适用”或“追溯调整”的变更项
    private static final List<String> ADJUST_DEPRE_ITEMS =
            Arrays.asList("preusingamount", "depremethod", "originalval", "preresidualval", "realaccountdate", "usestatus");

    // property: 变更项或其变更前/后字段（如 m_bef_originalval）
    public static boolean canAdjustDepre(String property) {
        if (property == null) {
            return false;
        }
        String item = property;
        int pos = Math.max(property.lastIndexOf("_bef_"), property.lastIndexOf("_aft_"));
        if (pos > -1) {
            // Both markers are five characters long, so the _bef_ length also works for _aft_;
            // m_aft_depremethod gives depremethod.
            item = property.substring(pos + "_bef_".length());
        }
        return ADJUST_DEPRE_ITEMS.contains(item);
    }
}
