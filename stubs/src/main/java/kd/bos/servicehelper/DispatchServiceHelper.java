// Stand-in for the host platform (kd.bos): calls into other applications' services. Held here: the finance reconciliation
// service (fi/frm ReconciliationService.execute), which compares the fixed-asset side with the GL balances held in frm_recon_item.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("fi".equals(cloudId) && "frm".equals(appId) && "ReconciliationService".equals(serviceName) && "execute".equals(methodName)) {
            return reconcile(String.valueOf(params[0]));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("服务 %s 不存在。", "DispatchServiceHelper_0", "bos-mservice"),
                cloudId + "/" + appId + "/" + serviceName + "." + methodName));
    }

    /**
     * Param {orgId, bizBookId, periodId, ...}. Each frm_recon_item row of the org (for the period, or for any period) names a
     * fa_card_fin amount field (fafield) and the GL balance (glamount); the fixed-asset side is that field summed over the fin
     * cards of the org and the book's depreciation use. No row: null (nothing to reconcile). All equal: the result (JSON).
     * A difference: error code 2 with the result as first argument. Book without start period: error code 7.
     */
    private static String reconcile(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        long orgId = param.getLongValue("orgId");
        long periodId = param.getLongValue("periodId");
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "depreuse.id",
                new QFilter[]{new QFilter("id", "=", param.getLongValue("bizBookId"))});
        if (book == null || periodId == 0L) {
            throw new KDBizException(new ErrorCode("7", ResManager.loadKDString("账簿未设置启用期间。", "DispatchServiceHelper_1", "fi-frm")),
                    ResManager.loadKDString("账簿未设置启用期间。", "DispatchServiceHelper_1", "fi-frm"));
        }
        DynamicObjectCollection items = QueryServiceHelper.query("frm_recon_item",
                "name,fafield,glamount", new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("period", "=", periodId).or(new QFilter("period", "=", 0L)).or(new QFilter("period", "is null", null))}, "id");
        if (items.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        StringBuilder diffs = new StringBuilder();
        for (DynamicObject item : items) {
            String field = item.getString("fafield");
            BigDecimal fa = BigDecimal.ZERO;
            if (EntityMetadataCache.getDataEntityType("fa_card_fin").getProperty(field) != null) {
                for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", field, new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("depreuse", "=", book.getLong("depreuse.id"))})) {
                    fa = card.getBigDecimal(field) == null ? fa : fa.add(card.getBigDecimal(field));
                }
            }
            BigDecimal gl = item.getBigDecimal("glamount") == null ? BigDecimal.ZERO : item.getBigDecimal("glamount");
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("name", item.getString("name"));
            line.put("faamount", fa);
            line.put("glamount", gl);
            line.put("diff", fa.subtract(gl));
            result.add(line);
            if (fa.compareTo(gl) != 0) {
                diffs.append(diffs.length() == 0 ? "" : "；").append(item.getString("name")).append(" ").append(fa.subtract(gl).toPlainString());
            }
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("orgId", orgId);
        report.put("bookId", param.getLongValue("bizBookId"));
        report.put("periodId", periodId);
        report.put("items", result);
        String json = JSON.toJSONString(report);
        if (diffs.length() > 0) {
            throw new KDBizException(new ErrorCode("2", String.format(ResManager.loadKDString("资产与总账对账不平（%s）",
                    "DispatchServiceHelper_2", "fi-frm"), diffs)), json);
        }
        return json;
    }
}
