// Stand-in for the host platform (kd.bos): setting of the compare types offered for a list column's filter.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumnCompareType;

public class ListColumnCompareTypesSetEvent extends EventObject {

    private final String listFieldKey;
    private final List<ListColumnCompareType> listColumnCompareTypes;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ListColumnCompareType> types) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.listColumnCompareTypes = types;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ListColumnCompareType> getListColumnCompareTypes() {
        return listColumnCompareTypes;
    }
}
