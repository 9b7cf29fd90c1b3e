// Stand-in for the host platform (kd.bos): the conditions entered in a filter grid: field, compare and value each.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<Object[]> conditions = new ArrayList<>();

    public List<Object[]> getConditions() {
        return conditions;
    }
}
