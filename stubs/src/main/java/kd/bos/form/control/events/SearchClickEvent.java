// Stand-in of the Kingdee platform (kd.bos): the search of a filter panel: the filters and values chosen.
package kd.bos.form.control.events;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Map<String, Object> filterValues;
    private final List<QFilter> fastQFilters;
    private final List<Long> selectMainOrgIds;

    public SearchClickEvent(Object source, Map<String, Object> filterValues, List<QFilter> fastQFilters, List<Long> selectMainOrgIds) {
        super(source);
        this.filterValues = filterValues;
        this.fastQFilters = fastQFilters;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    /** The filter on one field (a date: that day), or null when none was chosen. */
    public QFilter getQFilter(String fieldName) {
        Object value = filterValues.get(fieldName);
        if (value instanceof Date) {
            Date next = new Date(((Date) value).getTime() + 24L * 3600 * 1000);
            return new QFilter(fieldName, ">=", value).and(fieldName, "<", next);
        }
        return value == null ? null : new QFilter(fieldName, "=", value);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
