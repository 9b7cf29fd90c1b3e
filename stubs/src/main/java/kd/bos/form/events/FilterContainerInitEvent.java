// Stand-in for the host platform (kd.bos): initialisation of a list's filter container.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> common, List<FilterColumn> scheme, List<FilterColumn> fast) {
        super(source);
        this.commonFilterColumns = common;
        this.schemeFilterColumns = scheme;
        this.fastFilterColumns = fast;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
