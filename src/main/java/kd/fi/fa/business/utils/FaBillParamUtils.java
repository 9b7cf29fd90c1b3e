/*
 * Reads fa_param values by key, narrowing the match by org, asset book and entity name only when
 * those are given. getStringValue returns the raw value or null, or throws when the value is
 * required and missing. getBooleanValue reads the value as optional and maps it to a boolean.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据参数（fa_param）：可按组织、账簿、单据区分，未指定的条件不过滤
 */
public class FaBillParamUtils {

    /**
     * @param required 参数未设置时是否报错
     */
    public static String getStringValue(Object orgId, Object bookId, String entityName, String key, boolean required) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("paramkey", "=", key));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (bookId != null) {
            filters.add(new QFilter("assetbook", "=", bookId));
        }
        if (entityName != null) {
            filters.add(new QFilter("entityname", "=", entityName));
        }
        // A condition that is not given is left out of the filter, so rows for any org, book or
        // entity can match, and queryOne returns one of them.
        DynamicObject param = QueryServiceHelper.queryOne("fa_param", "paramvalue", filters.toArray(new QFilter[0]));
        if (param == null) {
            if (required) {
                throw new KDBizException(String.format(ResManager.loadKDString("未设置参数“%s”。", "FaBillParamUtils_0", "fi-fa-formplugin"), key));
            }
            return null;
        }
        return param.getString("paramvalue");
    }

    public static boolean getBooleanValue(Object orgId, Object bookId, Object entityName, String key) {
        String value = getStringValue(orgId, bookId, entityName == null ? null : entityName.toString(), key, false);
        return toBoolean(value);
    }

    static boolean toBoolean(String value) {
        // Only "true" in any letter case and "1" are true; null, "0" and "yes" are false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
