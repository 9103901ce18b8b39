// Stand-in of the Kingdee platform (kd.bos): the filter values of a report query, by field key (the report form's filter fields).
package kd.bos.entity.report;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    private final Map<String, Object> values;

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public Date getDate(String key) {
        Object v = values.get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }
}
