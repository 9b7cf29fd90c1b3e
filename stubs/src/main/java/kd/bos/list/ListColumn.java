// Stand-in for the host platform (kd.bos): a column of a list: its key, field path and whether it is summed.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String key;
    private final String fieldName;
    protected int summary;

    public ListColumn(String key, String fieldName, int summary) {
        this.key = key;
        this.fieldName = fieldName;
        this.summary = summary;
    }

    @Override
    public Object getListFieldKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getSummary() {
        return summary;
    }
}
