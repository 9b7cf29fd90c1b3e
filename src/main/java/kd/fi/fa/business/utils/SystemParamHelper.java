/*
 * Reads per-organization parameter values from fa_param by key, returning a string, a boolean with
 * a default, or the change-empty flag for a list of organizations. Each lookup is a separate
 * single-row query on paramkey and org.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产应用参数（按核算组织，fa_param 中未指定单据的参数）
 */
public class SystemParamHelper {

    /** 是否允许变更为空 */
    private static final String CHANGE_EMPTY = "change_empty";

    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIds) {
        // One query per org. Duplicate ids collapse into one map entry, and a missing parameter
        // maps to false.
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, getBooleanParam(CHANGE_EMPTY, orgId, false));
        }
        return result;
    }

    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        // Null is passed as the default so that "no row" can be told apart and answered with the
        // caller's boolean default.
        String value = getStringParam(key, orgId, null);
        return value == null ? defaultValue : FaBillParamUtils.toBoolean(value);
    }

    public static String getStringParam(String key, Long orgId, Object defaultValue) {
        QFilter[] filters = {new QFilter("paramkey", "=", key), new QFilter("org", "=", orgId)};
        DynamicObject param = QueryServiceHelper.queryOne("fa_param", "paramvalue", filters);
        if (param == null) {
            // The default is turned into a string. A null default yields null.
            return defaultValue == null ? null : defaultValue.toString();
        }
        return param.getString("paramvalue");
    }
}
