package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 变更项
 */
public class FaChangeItem {

    /** 可修改“未来适用”的变更项（topic.number） */
    public static final Set<String> ENABLE_MODIFY_IS_ADJUST_DEPRE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.accumdepre", "fa_card_fin.decval", "fa_card_fin.preresidualval",
            "fa_card_fin.netresidualvalrate", "fa_card_fin.preusingamount", "fa_card_fin.depredamount",
            "fa_card_fin.depremethod", "fa_card_fin.workloadunit")));
}
