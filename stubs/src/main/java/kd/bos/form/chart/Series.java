// Stand-in for the host platform (kd.bos): a chart series; its settings are kept as a property map.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {

    private final Map<String, Object> values = new LinkedHashMap<>();

    Series(String name) {
        values.put("name", name);
        Map<String, Object> itemStyle = new LinkedHashMap<>();
        itemStyle.put("normal", new LinkedHashMap<String, Object>());
        values.put("itemStyle", itemStyle);
    }

    private Map<String, Object> getValues() {
        return values;
    }

    protected void put(String key, Object value) {
        values.put(key, value);
    }

    public void setData(ItemValue[] data) {
        values.put("data", Arrays.asList(data));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getItemNormalStyle() {
        return (Map<String, Object>) ((Map<String, Object>) values.get("itemStyle")).get("normal");
    }

    @Override
    public String toString() {
        return values.get("name") + String.valueOf(values.getOrDefault("data", "[]"));
    }
}
