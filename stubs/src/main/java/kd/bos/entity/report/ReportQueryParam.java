// Stand-in for the host platform (kd.bos): the query of a report (its filter).
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter;

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return String.valueOf(filter);
    }
}
