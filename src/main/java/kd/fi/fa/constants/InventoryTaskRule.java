/*
 * Mutable holder for an inventory task split rule and the task rows it produces.
 */
package kd.fi.fa.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 盘点任务拆分规则：规则名称、拆分字段（逗号分隔）及拆分出的任务
 */
public class InventoryTaskRule {
    private String rulename;
    private String splitfields;
    /**
     * Starts empty so that rows can be added through the getter. The getter returns the live list,
     * and the setter replaces it.
     */
    private List<InventoryTaskRuleRow> entryRows = new ArrayList<>();

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getSplitfields() {
        return splitfields;
    }

    public void setSplitfields(String splitfields) {
        this.splitfields = splitfields;
    }

    public List<InventoryTaskRuleRow> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<InventoryTaskRuleRow> entryRows) {
        this.entryRows = entryRows;
    }
}
