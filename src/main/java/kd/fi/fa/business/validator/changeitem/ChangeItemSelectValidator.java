/*
 * Decides which change items affect depreciation, and rejects a selection that changes use status
 * together with a depreciation item that cannot be applied prospectively. Items are keyed as
 * "topic.number", matching the use-status constant's form.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.common.util.Fa;

/**
 * 变更项选择校验
 */
public class ChangeItemSelectValidator {

    private static final String USESTATUS = "fa_card_real.usestatus";

    /** 影响折旧的变更项（topic.number） */
    private static final Set<String> DEPRE_ITEMS = new HashSet<>(Arrays.asList(USESTATUS, "fa_card_real.realaccountdate"));

    static {
        DEPRE_ITEMS.addAll(FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE);
    }

    public static boolean isDepreChangeItem(DynamicObject changeItem) {
        // Builds the same "topic.number" key as the entries in DEPRE_ITEMS.
        return DEPRE_ITEMS.contains(Fa.dot(changeItem.getString("topic"), changeItem.getString("number")));
    }

    /**
     * 使用状态只能做未来适用的变更，不能与不可未来适用的折旧变更项同时变更
     */
    public static void validate(Set<Object> changeItemIds) {
        // An empty or null selection passes without a query.
        if (changeItemIds == null || changeItemIds.isEmpty()) {
            return;
        }
        List<String> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "number,name,topic",
                new QFilter("id", "in", changeItemIds).toArray())) {
            String key = Fa.dot(item.getString("topic"), item.getString("number"));
            items.add(key);
            // A name is collected only for depreciation items that are neither use status nor in
            // ENABLE_MODIFY_IS_ADJUST_DEPRE. Of the entries added here, that leaves only the real
            // account date item, unless that set also contains it.
            if (DEPRE_ITEMS.contains(key) && !USESTATUS.equals(key) && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(key)) {
                names.add(item.getString("name"));
            }
        }
        // Fails only when use status is selected together with at least one collected item. The
        // message lists their names joined with "、".
        if (items.contains(USESTATUS) && !names.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("变更使用状态时只能做未来适用的变更，不能同时变更%s。",
                    "ChangeItemSelectValidator_0", "fi-fa-formplugin"), String.join("、", names)));
        }
    }
}
