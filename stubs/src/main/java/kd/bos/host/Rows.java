// Stand-in of the Kingdee platform (kd.bos): shared row selection for the service-helper stand-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Rows {

    private Rows() {
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = DataStore.select(entity, filters);
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date || a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Query rows keyed by the selected expressions as written (or their alias); one row per entry row. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String expr : splitFields(selectFields)) {
            String[] parts = expr.split("(?i)\\s+as\\s+");
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.select(entity, null)) {
            String entry = entryOf(row, columns);
            List<DynamicObject> variants = new ArrayList<>();
            if (entry == null) {
                variants.add(row);
            } else {
                for (DynamicObject entryRow : new ArrayList<>(row.getDynamicObjectCollection(entry))) {
                    DynamicObject variant = DataStore.copy(row);
                    DynamicObjectCollection only = variant.getDynamicObjectCollection(entry);
                    only.clear();
                    only.add(entryRow);
                    variants.add(variant);
                }
            }
            for (DynamicObject variant : variants) {
                if (!QFilter.testAll(filters, variant)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(entity);
                for (String[] col : columns) {
                    Object value = "id".equals(col[0]) ? variant.getPkValue() : variant.get(col[0]);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    out.set(col[1], value);
                }
                result.add(out);
            }
        }
        sort(result, orderBy);
        if (top >= 0 && result.size() > top) {
            result.subList(top, result.size()).clear();
        }
        return result;
    }

    private static String entryOf(DynamicObject row, List<String[]> columns) {
        for (String[] col : columns) {
            int dot = col[0].indexOf('.');
            if (dot > 0 && row.get(col[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return col[0].substring(0, dot);
            }
        }
        return null;
    }

    public static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }
}
