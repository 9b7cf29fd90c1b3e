// Stand-in for the host platform (kd.bos): the filter values of a filter panel as cached in the page ("<key>_cachedFilterValues").
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {

    private final FilterKeyValueCollections otherFilterValues;

    public FilterContainerFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }

    public static FilterContainerFilterValues deSerialize(String text) {
        JSONObject json = JSON.parseObject(text);
        List<Map<String, List<Object>>> values = JSON.parseObject(json.getString("values"),
                new com.alibaba.fastjson.TypeReference<List<Map<String, List<Object>>>>() { });
        return new FilterContainerFilterValues(new FilterKeyValueCollections(json.getString("key"), values));
    }

    public String serialize() {
        JSONObject json = new JSONObject();
        json.put("key", otherFilterValues.getFilterKey());
        json.put("values", otherFilterValues.createFilterValuesList());
        return json.toJSONString();
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }
}
