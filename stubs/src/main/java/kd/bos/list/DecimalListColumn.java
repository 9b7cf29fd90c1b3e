// Stand-in for the host platform (kd.bos): a number column of a list.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    public DecimalListColumn(String key, String fieldName, int summary) {
        super(key, fieldName, summary);
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
