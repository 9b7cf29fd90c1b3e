/*
 * Builds list filters for real card pickers: realCardQFilter adds the bill's org to the picker's
 * filters, then the shared status conditions from realCardF7CommonFilter.
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 实物卡片F7的通用过滤
 */
public class FaQFilter {

    /**
     * 可做业务的实物卡片：已审核、非备份、业务状态正常
     */
    public static void realCardF7CommonFilter(List<QFilter> filters, long orgId, String entityName) {
        filters.add(new QFilter("billstatus", "=", BillStatus.C.name()));
        filters.add(new QFilter("isbak", "=", false));
        filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
    }

    /**
     * 单据上实物卡片F7：单据核算组织下可做业务的实物卡片
     */
    public static void realCardQFilter(IDataModel model, BeforeF7SelectEvent evt) {
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org on the bill, orgId is 0 and the filter becomes org equals 0 instead of being
        // dropped.
        long orgId = org == null ? 0L : org.getLong("id");
        filters.add(new QFilter("org", "=", orgId));
        realCardF7CommonFilter(filters, orgId, model.getDataEntityType().getName());
    }
}
