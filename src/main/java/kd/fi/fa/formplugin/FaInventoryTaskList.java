/*
 * Issues inventory tasks that were split out of inventory schemes. inventoryAssign finds the
 * schemes holding the given split-task ids. For each matching split task still in status A or Z,
 * it builds an inventory task with newTask and one inventory record per physical card in the
 * task's scope with newRecords, then marks the split task B. Tasks, records and the updated
 * schemes are saved in three calls, in that order.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 盘点任务：由盘点方案下达
 */
public class FaInventoryTaskList {
    /**
     * Split tasks in these statuses can be issued; tasks in any other status are skipped.
     */
    private static final List<String> NOT_ASSIGNED = Arrays.asList("A", "Z");
    // 已下达
    private static final String ASSIGNED = "B";

    /**
     * 下达盘点方案中拆分出的任务：每个任务生成盘点任务（检查人未设时为盘点人）及其范围内实物卡片的盘点记录，任务状态置为已下达
     */
    public static void inventoryAssign(Object[] taskPks) {
        // Used for membership checks, since a scheme can hold split tasks beyond the requested
        // ones.
        Set<Object> pkSet = new HashSet<>(Arrays.asList(taskPks));
        QFilter filter = new QFilter("entryentity.splitdetailentity.id", "in", taskPks);
        // distinct because a scheme with several requested tasks is returned once per match.
        Object[] schemeIds = QueryServiceHelper.query("fa_inventscheme_new", "id", filter.toArray()).stream()
                .map(v -> v.get("id")).distinct().toArray();
        DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeIds, EntityMetadataCache.getDataEntityType("fa_inventscheme_new"));
        List<DynamicObject> tasks = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject taskDy : row.getDynamicObjectCollection("splitdetailentity")) {
                    if (!pkSet.contains(taskDy.getPkValue()) || !NOT_ASSIGNED.contains(taskDy.getString("entrystatus"))) {
                        continue;
                    }
                    DynamicObject task = newTask(scheme, row, taskDy);
                    tasks.add(task);
                    records.addAll(newRecords(scheme, row, taskDy, task));
                    // The status is changed on the loaded scheme, which is saved below so the new
                    // status is kept.
                    taskDy.set("entrystatus", ASSIGNED);
                }
            }
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(schemes);
    }

    // 盘点任务与方案中拆分出的任务同一主键，检查人即拆分任务的检查人（未设时为盘点人）
    private static DynamicObject newTask(DynamicObject scheme, DynamicObject row, DynamicObject taskDy) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_inventory_task"));
        // The split task's primary key is reused as the task id, linking the two one to one.
        task.set("id", taskDy.getPkValue());
        task.set("inventschemeid", scheme);
        task.set("assetunit", row.getDynamicObject("assetunit"));
        task.set("status", "C");
        DynamicObject inventPerson = taskDy.getDynamicObject("inventperson");
        DynamicObjectCollection checkers = taskDy.getDynamicObjectCollection("inventorychecker");
        // When no checker is set, the inventory person is added to the split task's own checker
        // list, so the saved scheme gains that row as well.
        if (checkers.isEmpty() && inventPerson != null) {
            checkers.addNew().set("fbasedataid", inventPerson);
        }
        // Only the first checker goes onto the task; with neither a checker nor an inventory
        // person, it is null.
        task.set("inventorychecker", checkers.isEmpty() ? null : checkers.get(0).getDynamicObject("fbasedataid"));
        return task;
    }

    private static List<DynamicObject> newRecords(DynamicObject scheme, DynamicObject row, DynamicObject taskDy, DynamicObject task) {
        List<QFilter> filters = new ArrayList<>();
        // The row's asset unit is required; a missing one fails here.
        filters.add(new QFilter("assetunit", "=", row.getDynamicObject("assetunit").getPkValue()));
        // Cards with a real account date after the row's account date are excluded.
        if (row.getDate("finaccountdate") != null) {
            filters.add(new QFilter("realaccountdate", "<=", row.getDate("finaccountdate")));
        }
        String splitValue = taskDy.getString("splitfieldvalue");
        if (StringUtils.isNotBlank(splitValue)) {
            // The split value is a JSON object of field name to value, and each pair becomes an
            // equality filter; for example, {"f":"v"} adds f = v.
            Map<String, String> splitFieldMap = SerializationUtils.fromJsonString(splitValue, LinkedHashMap.class);
            for (Map.Entry<String, String> split : splitFieldMap.entrySet()) {
                filters.add(new QFilter(split.getKey(), "=", split.getValue()));
            }
        }
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_real", "id,assetamount", filters.toArray(new QFilter[0]));
        List<DynamicObject> records = new ArrayList<>(cards.size());
        for (DynamicObject card : cards) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_inventory_record"));
            record.set("realcard", card.get("id"));
            record.set("inventschemeentry", scheme);
            record.set("inventorytask", task);
            // Each record starts in state B, with its book quantity taken from the card's
            // assetamount.
            record.set("inventorystate", "B");
            record.set("bookquantity", card.get("assetamount"));
            records.add(record);
        }
        return records;
    }
}
