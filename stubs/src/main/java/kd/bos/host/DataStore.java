// Stand-in of the Kingdee platform (kd.bos): the one in-memory store, entity name -> rows, read and written as copies.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Platform ids are long numbers beyond the int range. */
    private static final long START = 2000000000000000000L;
    private static final AtomicLong SEQ = new AtomicLong(START);

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        SEQ.set(START);
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized boolean exists(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table != null && id != null && table.containsKey(toLong(id));
    }

    /** Saves a row (new ids for it and its entry rows where they have none); the caller's object gets the ids. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(toLong(obj.getPkValue()), store(obj));
        return obj;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table != null && table.remove(toLong(id)) != null;
    }

    /** Sets fields of a stored row in place (the raw-SQL stand-in writes its changes back with it). */
    public static synchronized void setValues(String entity, Object id, Map<String, Object> values) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        DynamicObject row = table == null ? null : table.get(toLong(id));
        if (row != null) {
            values.forEach(row::set);
        }
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null || id == null) {
            return null;
        }
        DynamicObject row = table.get(toLong(id));
        return row == null ? null : resolve(row, 0);
    }

    /** A copy of all stored rows, for an operation's transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), resolveCopy(row.getValue()));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return result;
        }
        for (DynamicObject row : table.values()) {
            DynamicObject copy = resolve(row, 0);
            if (QFilter.testAll(filters, copy)) {
                result.add(copy);
            }
        }
        return result;
    }

    private static void assignIds(DynamicObject obj) {
        if (toLong(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row == null) {
                        continue;
                    }
                    if (toLong(row.getPkValue()) == 0L) {
                        row.set("id", nextId());
                    }
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    /** The stored form: entries copied, references kept as entity + id when the referenced row is stored. */
    private static DynamicObject store(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        rows.add(store(row));
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String entity = ref.getDataEntityType().getName();
                Map<Long, DynamicObject> table = TABLES.get(entity);
                if (table != null && table.containsKey(toLong(ref.getPkValue()))) {
                    DynamicObject stub = new DynamicObject(ref.getDataEntityType());
                    stub.set("id", ref.getPkValue());
                    copy.set(e.getKey(), stub);
                } else {
                    copy.set(e.getKey(), store(ref));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        return copy;
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        for (Map.Entry<String, Object> e : stored.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(resolve(row, depth));
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Long, DynamicObject> table = TABLES.get(ref.getDataEntityType().getName());
                DynamicObject target = table == null ? null : table.get(toLong(ref.getPkValue()));
                if (target != null && depth < 3) {
                    copy.set(e.getKey(), resolve(target, depth + 1));
                } else {
                    copy.set(e.getKey(), resolve(ref, depth + 1));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        return copy;
    }

    /** A deep copy of a row as the caller holds it. */
    public static DynamicObject copy(DynamicObject obj) {
        return obj == null ? null : resolveCopy(obj);
    }

    private static DynamicObject resolveCopy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(resolveCopy(row));
                }
            } else if (v instanceof DynamicObject) {
                copy.set(e.getKey(), resolveCopy((DynamicObject) v));
            } else {
                copy.set(e.getKey(), v);
            }
        }
        return copy;
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(id.toString().trim()).longValue();
    }

    /** Loads seed rows: {"entity": [ {row}, ... ]}. */
    public static synchronized int seed(JSONObject data) {
        int count = 0;
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                save(fromJson(entity, rows.getJSONObject(i)));
                count++;
            }
        }
        return count;
    }

    /**
     * A row from JSON: a nested object with "@entity" is a reference to a row of that entity, an array is an entry,
     * a string shaped yyyy-MM-dd[ HH:mm:ss] is a date, a number with a point is a decimal, "id" and fields ending
     * in "id" hold longs.
     */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getKey().startsWith("@")) {
                continue;
            }
            obj.set(e.getKey(), fromJsonValue(e.getKey(), e.getValue(), obj));
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object v, DynamicObject owner) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return fromJson(o.containsKey("@entity") ? o.getString("@entity") : key, o);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(key);
            for (int i = 0; i < arr.size(); i++) {
                rows.add(fromJson(key, arr.getJSONObject(i)));
            }
            return rows;
        }
        if (v instanceof Number && !(v instanceof BigDecimal) && (key.equals("id") || key.endsWith("id"))) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = (String) v;
            try {
                if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(s);
                }
                if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
                }
            } catch (ParseException ex) {
                return s;
            }
        }
        return v;
    }
}
