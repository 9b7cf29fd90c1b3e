/*
 * Form and list helpers. linkOrgContainerInit copies link-query primary keys from the form's
 * custom parameter into the page cache. Through getLinkQueryId it turns them into the distinct
 * values of a field on the linked bills, returned as JSON. The other methods give a fixed sort
 * string and read ids from model values.
 */
package kd.fi.fa.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单、列表公共方法
 */
public class FaFormUtils {

    /** 联查打开列表时传入的单据主键（自定义参数，缓存到页面） */
    private static final String LINK_QUERY_PK_IDS = "linkQueryPkIds";

    /**
     * 联查打开的列表：按联查单据的组织等字段返回过滤默认值（json 数组），非联查时返回 null
     */
    public static String linkOrgContainerInit(IPageCache pageCache, IFormView view, String fieldKey) throws IOException {
        Object pkIds = view.getFormShowParameter().getCustomParam(LINK_QUERY_PK_IDS);
        if (pkIds != null) {
            // Storing the keys in the page cache lets later getLinkQueryId calls on this page
            // still see them; a non-string value is saved as JSON.
            pageCache.put(LINK_QUERY_PK_IDS, pkIds instanceof String ? (String) pkIds : SerializationUtils.toJsonString(pkIds));
        }
        // The show parameter must be a list parameter, because its bill form id names the entity
        // that is queried.
        String entityName = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        List<Long> ids = getLinkQueryId(pageCache, fieldKey, entityName);
        // No keys, or no matching bills, give null rather than an empty JSON array.
        return ids.isEmpty() ? null : SerializationUtils.toJsonString(ids);
    }

    /**
     * 联查单据上字段（基础资料）的值
     */
    public static List<Long> getLinkQueryId(IPageCache pageCache, String fieldKey, String entityName) {
        String pkIds = pageCache.get(LINK_QUERY_PK_IDS);
        // Nothing cached means this is not a link query, and an empty list is returned without
        // querying.
        if (StringUtils.isBlank(pkIds)) {
            return new ArrayList<>(0);
        }
        List<Object> pks = SerializationUtils.fromJsonString(pkIds, List.class);
        // The LinkedHashSet drops repeated values while keeping query order; e.g. three bills with
        // orgs 5, 5 and 7 give [5, 7].
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, fieldKey, new QFilter("id", "in", pks).toArray())) {
            ids.add(row.getLong(fieldKey));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 折旧汇总列表的排序：组织、折旧用途、期间倒序
     */
    public static String buildOrderByString(SetFilterEvent e) {
        return "org.number asc,depreuse.number asc,period.number desc";
    }

    /** 首页卡片所在页面选择的核算组织 */
    public static long getCardOrg(IDataModel model) {
        return getId(model.getValue("org"));
    }

    /** 首页卡片所在页面选择的折旧用途 */
    public static long getCardDepreUse(IDataModel model) {
        return getId(model.getValue("depreuse"));
    }

    /**
     * Accepts a basedata object, null (giving 0), or a value whose text is a long id; any other
     * text makes Long.parseLong throw NumberFormatException.
     */
    private static long getId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
