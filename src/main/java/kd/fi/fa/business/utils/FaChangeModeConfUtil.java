/*
 * Returns the default change mode configured in fa_changemodeconf for a bill type. A row for the
 * given org is returned as soon as it is read. Otherwise the method falls back to a row whose org
 * is 0, and returns null when neither exists.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变动方式配置：单据的默认变动方式，组织的配置优先于通用配置（未指定组织）
 */
public class FaChangeModeConfUtil {

    public static Object getChangeModeDefaultValue(Long orgId, String entityName) {
        Long defaultValue = null;
        for (DynamicObject conf : QueryServiceHelper.query("fa_changemodeconf", "org,changemode",
                new QFilter("billtype", "=", entityName).toArray())) {
            // The Long orgId is unboxed here, so ids are compared by value. A null orgId never
            // matches and only the org-0 fallback can apply.
            if (orgId != null && conf.getLong("org") == orgId) {
                return conf.getLong("changemode");
            }
            // If several org-0 rows exist, the last one read wins.
            if (conf.getLong("org") == 0L) {
                defaultValue = conf.getLong("changemode");
            }
        }
        return defaultValue;
    }
}
