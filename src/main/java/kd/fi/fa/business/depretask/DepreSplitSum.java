/*
 * Rebuilds the depreciation summary of one book and period from its split details. It first checks
 * that the book has reached the period. It then deletes the existing summary rows for the org,
 * depreciation use and period. Finally it adds up split amounts per department and asset category
 * and saves one new summary row per pair.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 折旧分摊汇总：按折旧分摊明细（fa_depre_split）重建账簿某期间的折旧汇总（fa_depre_sum），按折旧费用部门、资产类别汇总
 */
public class DepreSplitSum {

    public void repairDepreSplit(long orgId, long depreUseId, long periodId) {
        QFilter[] bookFilters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)};
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", bookFilters);
        // Periods after the book's current period have no depreciation yet. A missing book is
        // rejected with the same message.
        if (book == null || periodId > book.getLong("curperiod")) {
            throw new KDBizException(ResManager.loadKDString("该期间尚未计提折旧，不能修复折旧分摊。", "DepreSplitSum_0", "fi-fa-formplugin", new Object[0]));
        }
        // The same three filters select both the old summaries and the split rows, so the rebuilt
        // rows cover the same org, use and period as the deleted ones.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId)};
        Object[] oldSumIds = QueryServiceHelper.query("fa_depre_sum", "id", filters).stream().map(v -> v.getLong("id")).toArray();
        // Old rows are removed before the new ones are saved, so a rerun does not leave two
        // summaries for a pair.
        if (oldSumIds.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_depre_sum"), oldSumIds);
        }

        Map<String, DynamicObject> sums = new LinkedHashMap<>(16);
        for (DynamicObject split : QueryServiceHelper.query("fa_depre_split", "depredept,assetcat,amount", filters, "id")) {
            // The key is the department id and category id joined by an underscore, for example
            // 101_7. Split rows are read in id order, and the first row of each pair creates its
            // summary with amount zero.
            DynamicObject sum = sums.computeIfAbsent(split.getLong("depredept") + "_" + split.getLong("assetcat"), k -> {
                DynamicObject newSum = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_depre_sum"));
                newSum.set("org", orgId);
                newSum.set("depreuse", depreUseId);
                newSum.set("period", periodId);
                newSum.set("depredept", split.getLong("depredept"));
                newSum.set("assetcat", split.getLong("assetcat"));
                newSum.set("amount", BigDecimal.ZERO);
                return newSum;
            });
            sum.set("amount", sum.getBigDecimal("amount").add(split.getBigDecimal("amount")));
        }
        List<DynamicObject> newSums = new ArrayList<>(sums.values());
        // With no split rows, the period ends up with no summaries, because the old ones are
        // already deleted.
        if (!newSums.isEmpty()) {
            SaveServiceHelper.save(newSums.toArray(new DynamicObject[0]));
        }
    }
}
