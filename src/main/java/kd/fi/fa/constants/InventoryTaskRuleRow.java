/*
 * Mutable holder for one inventory task produced by a split rule. All fields except the map are
 * null until set.
 */
package kd.fi.fa.constants;

import java.util.LinkedHashMap;

/**
 * 拆分出的一个盘点任务：拆分字段取值、盘点人、任务状态、任务序号
 */
public class InventoryTaskRuleRow {
    private Long taskId;
    /**
     * Insertion-ordered so that split fields keep the order they were added. It starts empty, and
     * the getter returns the live map for direct filling.
     */
    private LinkedHashMap<String, String> splitFieldMap = new LinkedHashMap<>();
    private Long inventperson;
    private String taskStatus;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public LinkedHashMap<String, String> getSplitFieldMap() {
        return splitFieldMap;
    }

    public void setSplitFieldMap(LinkedHashMap<String, String> splitFieldMap) {
        this.splitFieldMap = splitFieldMap;
    }

    public Long getInventperson() {
        return inventperson;
    }

    public void setInventperson(Long inventperson) {
        this.inventperson = inventperson;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
}
