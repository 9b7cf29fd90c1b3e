// Stand-in for the host platform (kd.bos): arguments of a search in a filter container.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
