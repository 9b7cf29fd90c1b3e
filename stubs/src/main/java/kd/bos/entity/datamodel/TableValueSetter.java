// Stand-in for the host platform (kd.bos): the values of several new entry rows, by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).put(field, value);
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        int row = rows.isEmpty() ? 0 : rows.lastKey() + 1;
        rows.put(row, new LinkedHashMap<>());
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            set(fields.get(i), values[i], row);
        }
    }

    public int getCount() {
        return rows.isEmpty() ? 0 : rows.lastKey() + 1;
    }

    public Map<String, Object> getRow(int row) {
        return rows.getOrDefault(row, new LinkedHashMap<>());
    }
}
