/*
 * Configures the lease pay plan list. Every query is limited to rows whose current lease has
 * status "C" and isbak "0". After a successful push-and-save, the plugin looks up the bills
 * generated from the saved rows and opens them. The organization filter offers only the asset
 * organizations the user has permission for, with a default preselected.
 */
package kd.fi.fa.formplugin.lease;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class PayPlanListPlugin extends AbstractListPlugin {
  @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Both conditions are added as a custom filter on top of whatever the base plugin set, so
        // users cannot widen the list past them.
        QFilter filter = new QFilter("curlease.status", "=", "C");
        filter.and(new QFilter("curlease.isbak", "=", "0"));
        e.addCustomQFilter(filter);
    }

    /**
     * 单据操作成功后事务处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        super.afterDoOperation(evtArgs);
        String operateKey = evtArgs.getOperateKey();
        if ("do_pushandsave".equals(operateKey)) {
            OperationResult opResult = evtArgs.getOperationResult();
            // When no row succeeded, nothing is looked up or shown.
            if (opResult.getSuccessPkIds().size() > 0) {
                List<Object> successPkIds = evtArgs.getOperationResult().getSuccessPkIds();
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
                        .findTargetBills("fa_lease_pay_plan", successPkIds.toArray(new Long[0]));
                // With no tracked downstream bills there is nothing to open.
                if (CollectionUtils.isEmpty(targetBills)) {
                    return;
                }
                // Only the first target entity type returned is used; bills of any further target
                // types are not shown.
                Map.Entry<String, HashSet<Long>> next = targetBills.entrySet().iterator().next();
                PushArgs pushArgs = new PushArgs();
                pushArgs.setTargetEntityNumber(next.getKey());
                // 携带目标单据参数
                ConvertOperationResult convertResult1 = new ConvertOperationResult();
                // The simple result carries the target ids and form id that the show methods below
                // use to open the right bills.
                ConvertOperationResult simpleConvertOperationResult = convertResult1.createSimpleConvertOperationResult();
                // 目标单据ID
                simpleConvertOperationResult.getTargetBillIds().addAll(next.getValue());
                // 目标单据formID
                simpleConvertOperationResult.setTargetBillFormId(next.getKey());
                simpleConvertOperationResult.setTargetEntityNumber(next.getKey());
                // The serialized result is also kept in the page cache under this key, next to the
                // view that opens the bills.
                getPageCache().put("ConvertOperationResult_Simple",
                    SerializationUtils.toJsonString(simpleConvertOperationResult));
                // The choice depends on how many source rows succeeded, not on how many target
                // bills exist. For example, two saved pay plans use the multi-bill view even if
                // they share one target bill.
                if (successPkIds.size() > 1) {
                    Push.showMultiTargetBills(this.getView(), pushArgs, simpleConvertOperationResult, false);
                } else {
                    Push.showTargetBill(this.getView(), pushArgs, simpleConvertOperationResult, false);
                }
            }
        }
    }

    /**
     * 列表初始化，设置组织下拉框选项
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Each common filter column is cast to CommonFilterColumn, so every column in this list
        // must be of that type.
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            FilterContainer source = (FilterContainer)args.getFilterContainerInitEvent().getSource();
            String billFormID = source.getEntityId();
            // Any of the three org paths gets the same permitted combo list and default.
            if ("lease.org.id".equals(fieldName) || "lease.org.name".equals(fieldName)
                || "lease.org.number".equals(fieldName)) {
                // 获取有权限的资产组织
                List<ComboItem> comboItems = FaPermissionUtils.getAllPermissionAssetUnitCombosV2(this.getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);
                String defaultAssetUnitId = FaFormPermissionUtil.getDefaultId(comboItems);
                // The default is set through both setters so the column starts with that
                // organization selected.
                commFilter.setDefaultValue(defaultAssetUnitId);
                commFilter.setDefValue(defaultAssetUnitId);
            }
        }
    }
}
