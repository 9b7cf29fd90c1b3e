// Stand-in for the host platform (kd.bos): builds the filter of an entity from the conditions entered in a filter grid.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = null;
        for (Object[] c : condition == null ? new java.util.ArrayList<Object[]>() : condition.getConditions()) {
            QFilter f = new QFilter((String) c[0], (String) c[1], c[2]);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
