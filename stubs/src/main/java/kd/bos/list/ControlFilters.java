// Stand-in for the host platform (kd.bos): the values chosen in a list's filter panel, by field.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters;

    public ControlFilters(Map<String, List<Object>> filters) {
        this.filters = filters;
    }

    public List<Object> getFilter(String fieldName) {
        return filters.getOrDefault(fieldName, new ArrayList<>());
    }
}
