// Stand-in for the host platform (kd.bos): a column of a list: its key and the field path it shows.
package kd.bos.entity.datamodel;

public class ListField {

    private final String key;
    private String fieldName;
    private int summary;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The entry the field lies in (the first part of a dotted path), or "" for a header field. */
    public String getEntityName() {
        return fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : "";
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
