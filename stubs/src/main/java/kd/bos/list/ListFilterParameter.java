// Stand-in for the host platform (kd.bos): the filter of a list to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, Object orderBy) {
        if (qFilters != null) {
            this.qFilters.addAll(qFilters);
        }
        this.orderBy = orderBy == null ? null : orderBy.toString();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
