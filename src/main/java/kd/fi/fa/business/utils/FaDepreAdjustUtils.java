/*
 * Builds a warning listing asset numbers that already appear on a depreciation adjustment bill for
 * the same org, depreciation use and period. It queries the entry rows of fa_depreadjustbill for
 * the given real cards. It returns null when there is nothing to report.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧调整单工具
 */
public class FaDepreAdjustUtils {

    /**
     * 同一核算组织、折旧用途、期间内已做过折旧调整的卡片提示
     *
     * @return 提示信息，没有已调整的卡片时为 null
     */
    public static String getAlreadyDepAdjustCardMsg(Object orgId, Object depreUseId, Object periodId, Set<Object> realCardIds) {
        // A null or empty card set returns null without querying.
        if (realCardIds == null || realCardIds.isEmpty()) {
            return null;
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId), new QFilter("entryentity.realcard", "in", realCardIds)};
        // A card on several bills would be listed repeatedly. The LinkedHashSet keeps each number
        // once, in the order first read.
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_depreadjustbill", "entryentity.realcard.number number", filters)) {
            numbers.add(row.getString("number"));
        }
        if (numbers.isEmpty()) {
            return null;
        }
        // Numbers are joined with "、", e.g. A001 and A002 become "A001、A002" in the message.
        return String.format(ResManager.loadKDString("卡片本期已做折旧调整单，不能重复调整。资产编码：%s", "FaDepreAdjustUtils_0", "fi-fa-formplugin"),
                String.join("、", numbers));
    }
}
