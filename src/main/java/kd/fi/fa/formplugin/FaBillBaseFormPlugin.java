/*
 * Base bill edit plugin with two helpers for subclasses. The first checks import rows and cancels
 * each row that has no bill number when its org has no code rule for the bill. The second deletes
 * entry rows whose basedata primary key is in a given set. Both act directly on the import event
 * or the form model and keep no state.
 */
package kd.fi.fa.formplugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.coderule.CodeRuleService;

/**
 * 固定资产单据编辑插件基类
 */
public class FaBillBaseFormPlugin extends AbstractBillPlugIn {

    /**
     * 引入时单据编号为空的行，要求单据在组织下有编码规则
     */
    protected void importCheckCodeRule(String entityName, InitImportDataEventArgs e, String orgKey) {
        List<Map<String, Object>> rows = e.getSourceDataList();
        // One empty bill of the entity is built once, outside the loop, and passed to every code
        // rule lookup.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            // Rows that already carry a bill number are never checked.
            if (StringUtils.isNotBlank(row.get("billno"))) {
                continue;
            }
            Object org = row.get(orgKey);
            // The org cell is expected as a map with a number key; any other shape leaves
            // orgNumber null.
            Object orgNumber = org instanceof Map ? ((Map<?, ?>) org).get("number") : null;
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            // A row is rejected when no org matches the number, or when the org has no code rule
            // for this bill. The cancel message is tied to row index i.
            if (orgObj == null || !CodeRuleService.getInstance(bill, orgObj.getString("id")).isExistRule()) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("单据编号为空，且未设置编码规则。", "FaBillBaseFormPlugin_0", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * 删除分录中字段值（基础资料主键）在 values 中的行
     *
     * @param updateView 删除后刷新分录
     * @return 删除的行数
     */
    protected int removeOldRows(String entryName, String fieldName, Set<String> values, Boolean updateView) {
        IDataModel model = this.getModel();
        int count = 0;
        // Walks from the last row down so that deleting row i does not shift rows not yet visited;
        // e.g. with rows 0 to 3 where 1 and 3 match, 3 is deleted first, then 1.
        for (int i = model.getEntryRowCount(entryName) - 1; i >= 0; i--) {
            DynamicObject value = (DynamicObject) model.getValue(fieldName, i);
            // Keys are compared as the string form of the primary key, so values must hold ids as
            // text; rows whose field is empty are kept.
            if (value != null && values.contains(value.getPkValue().toString())) {
                model.deleteEntryRow(entryName, i);
                count++;
            }
        }
        // A null updateView counts as false, and the view is refreshed only when at least one row
        // was removed.
        if (count > 0 && Boolean.TRUE.equals(updateView)) {
            this.getView().updateView(entryName);
        }
        return count;
    }
}
