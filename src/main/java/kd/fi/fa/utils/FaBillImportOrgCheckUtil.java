/*
 * Rejects imported bill rows whose organization is not a business unit in the default view of a
 * given organization view type. checkOrgPermission gathers the org numbers from every source row
 * and resolves them all with a single bos_org_structure query. It then walks the rows again and
 * adds a cancel message, at the row's position, for each row whose number was not found.
 */
package kd.fi.fa.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBillImportOrgCheckUtil {

    public static void checkOrgPermission(String pageId, InitImportDataEventArgs e, String billEntity, String orgKey, String orgViewType) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId(); // 当前应用

        // 获取导入记录中的组织编码
        List<Map<String, Object>> data = e.getSourceDataList();
        // Only rows that carry the org field add a number, so the query gets each distinct number
        // once.
        Set<String> queryOrgNums = new HashSet<>(data.size());
        for (Map<String, Object> map : data) {
            Map<String, String> org =  (Map<String, String>) map.get(orgKey);
            if (org == null) {
                continue;
            }
            String orgnum = org.get("number");
            queryOrgNums.add(orgnum);
        }

        // 查询条件：指定视图类型的默认视图中，编码在导入数据内的业务单元组织
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter idFilter = new QFilter("org.number", "in", queryOrgNums);
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        QFilter[] filters = new QFilter[]{treeTypeFilter, defaultViewFilter, idFilter, leafFilter};
        DynamicObjectCollection queryOrgs = QueryServiceHelper.query("bos_org_structure", "number, org.id, org.number", filters);
        // Keyed by org number, so the loop below checks each row with one lookup instead of
        // another query.
        Map<String, DynamicObject> orgMap = queryOrgs.stream().collect(Collectors.toMap(queryOrg -> queryOrg.getString("org.number"), queryOrg -> queryOrg));

        String fieldDisplayName = ((BillModel) e.getSource()).getDataEntityType().getAllFields().get(orgKey).getDisplayName().getLocaleValue();
        // Counts every source row, including those without an org, so each message index matches
        // the row's position in getSourceDataList.
        int rowIndex = 0;
        // 循环判断，获取校验失败的数据，并给出提示
        for (Map<String, Object> map : data) {
            Map<String, String> org =  (Map<String, String>) map.get(orgKey);
            String orgnum = org == null ? null : org.get("number");
            // A row without the org field gives a null number, which is never a key here, so it is
            // rejected as well.
            if (!orgMap.containsKey(orgnum)) {
                e.addCancelMessage(rowIndex, 0, 0, String.format(ResManager.loadKDString("%s导入失败， 可能的原因是：1、组织编码不正确；2、组织非实体组织。", "FaBillImportOrgCheckUtil_0", "fi-fa-formplugin"), fieldDisplayName));
            }
            rowIndex++;
        }

    }
}
