// Stand-in of the Kingdee platform (kd.bos): a schemaless data row, a map of values plus its entity name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.addRow(this);
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        // property names are not case-sensitive (fbasedataId is fbasedataid)
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        int i = 0;
        for (Object value : values.values()) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            if (own != rows) {
                own.clear();
                own.addAll(rows);
            }
            return;
        }
        if (values.get(name) instanceof DynamicObjectCollection && value instanceof List && !(value instanceof DynamicObjectCollection)) {
            // an entry keeps its rows when given a plain list: only a collection replaces them
            return;
        }
        if ("".equals(value) && values.get(name) instanceof BigDecimal) {
            // a decimal field set to an empty text holds no value
            value = null;
        }
        if (value instanceof Number && values.get(name) instanceof DynamicObject) {
            // a reference set by id holds the row of its entity
            value = DataStore.find(((DynamicObject) values.get(name)).getDataEntityType().getName(), value);
        }
        if (value instanceof Integer && "id".equals(name)) {
            value = ((Integer) value).longValue();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return new BigDecimal(value.toString()).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((Number) ((DynamicObject) value).getPkValue()).longValue();
        }
        return new BigDecimal(value.toString()).longValue();
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (name.contains(".")) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
