// Stand-in of the Kingdee platform (kd.bos): the search button of a list's filter panel was pressed.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
