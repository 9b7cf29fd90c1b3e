// Stand-in for the host platform (kd.bos): a grid where the user enters filter conditions.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        putState("columns", columns.stream().map(c -> c.get("fieldName")).collect(java.util.stream.Collectors.toList()));
    }

    public void setEntityNumber(String entityNumber) {
        putState("entity", entityNumber);
    }

    public static class FilterGridState {

        private final FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
