// Stand-in of the Kingdee platform (kd.bos): a filter on property paths, evaluated in Java against stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Collection || value == null || !value.getClass().isArray() ? value : toList(value));
        JSONArray children = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject child = nest.filter.toJson();
            child.put("op", nest.op);
            children.add(child);
        }
        json.put("n", children);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray children = json.getJSONArray("n");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                JSONObject child = children.getJSONObject(i);
                filter.nests.add(new QFilterNest(child.getString("op"), fromJson(child)));
            }
        }
        return filter;
    }

    /** Evaluates this filter (with its and/or chain, left to right, and before or) on a row. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        List<Boolean> ors = new ArrayList<>();
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.op)) {
                ors.add(result);
                result = nest.filter.test(row);
            } else {
                result = result && nest.filter.test(row);
            }
        }
        for (Boolean b : ors) {
            result = result || b;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || "1".equals(property) && value != null && "1".equals(value.toString())) {
            return true;
        }
        if ("1".equals(property) && value != null) {
            return false;
        }
        List<Object> actual = new ArrayList<>();
        collect(row, property, actual);
        if (actual.isEmpty()) {
            actual.add(null);
        }
        for (Object a : actual) {
            if (matches(a)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add("id".equals(path) ? obj.getPkValue() : obj.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object child = obj.get(head);
        if (child == null && head.equals(obj.getDataEntityType().getName())) {
            child = obj;
        }
        if (child == null) {
            // a field of an entry row may be written without its entry name
            for (Object v : obj.values().values()) {
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getName().equals(head)) {
                    child = v;
                }
            }
        }
        collect(child, rest, out);
    }

    private boolean matches(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
            case "ftlike":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object v : toList(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        // Here a pattern with no % or _ matches any value that merely contains it, whereas a
        // database LIKE without a wildcard matches only the equal text, so callers must still add
        // % themselves to get the same rows from the platform.
        if (!p.contains("%") && !p.contains("_")) {
            return actual.toString().contains(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return (a == null || "".equals(a) || isZero(a)) && (b == null || "".equals(b) || isZero(b));
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isZero(Object a) {
        return a instanceof Number && ((Number) a).doubleValue() == 0;
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static int compare(Object a, Object b) {
        a = javaTime(a);
        b = javaTime(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Number || a instanceof Number && b instanceof Date) {
            // a date read back from a serialized filter is its time in milliseconds
            return Long.compare(millis(a), millis(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && !(a instanceof String && b instanceof String)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A java.time date-time compares as the Date it stands for. */
    private static Object javaTime(Object o) {
        return o instanceof LocalDateTime ? Date.from(((LocalDateTime) o).atZone(ZoneId.systemDefault()).toInstant()) : o;
    }

    private static long millis(Object o) {
        return o instanceof Date ? ((Date) o).getTime() : ((Number) o).longValue();
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?") && ((String) o).length() < 19) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
