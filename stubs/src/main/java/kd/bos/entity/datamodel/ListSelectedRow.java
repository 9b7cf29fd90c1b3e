// Stand-in for the host platform (kd.bos): a selected (or shown) row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private Object subEntryPrimaryKeyValue;
    private String number;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getSubEntryPrimaryKeyValue() {
        return subEntryPrimaryKeyValue;
    }

    public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue) + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue);
    }
}
