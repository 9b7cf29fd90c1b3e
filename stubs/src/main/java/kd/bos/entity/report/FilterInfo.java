// Stand-in for the host platform (kd.bos): the filter values a report is opened with.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
