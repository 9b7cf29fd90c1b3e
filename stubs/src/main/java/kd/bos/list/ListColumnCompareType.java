// Stand-in for the host platform (kd.bos): a compare type offered by a list column's filter (e.g. 67 equals, 60 in the column's values).
package kd.bos.list;

public class ListColumnCompareType {

    private final String id;

    public ListColumnCompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
