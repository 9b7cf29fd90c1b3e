// Stand-in for the host platform (kd.bos): the filter values of one panel (custom, scheme or fast filter) of a filter container.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {

    private final String filterKey;
    private final List<Map<String, List<Object>>> values;

    public FilterKeyValueCollections(String filterKey, List<Map<String, List<Object>>> values) {
        this.filterKey = filterKey;
        this.values = values;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return values;
    }
}
