/*
 * Reports whether current-period split is enabled for organizations; it is enabled when
 * fa_assetbook_upglog holds a row for the organization.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产账簿数据升级日志：财务卡片原始数据升级完成的组织启用“当期拆分”
 */
public class FaAssetBookDataUpgradeLogUtils {

    private static final String UPGRADE_LOG = "fa_assetbook_upglog";

    public static boolean enableCurPeriodSplit(Long orgId) {
        return QueryServiceHelper.exists(UPGRADE_LOG, new QFilter("org", "=", orgId).toArray());
    }

    public static Map<Long, Boolean> enableCurPeriodSplit(List<Long> orgIds) {
        // A single query covers the whole list, and every requested id appears in the map, mapped
        // to false when no log row exists for it.
        Set<Long> upgraded = QueryServiceHelper.query(UPGRADE_LOG, "org", new QFilter("org", "in", orgIds).toArray()).stream()
                .map(v -> v.getLong("org")).collect(Collectors.toSet());
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, upgraded.contains(orgId));
        }
        return result;
    }
}
