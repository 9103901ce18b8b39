// Stand-in of the Kingdee platform (kd.bos): raw SQL, run on an embedded H2 in-memory database filled from the store.
//
// Table mapping: a table t_<entity> named in the statement holds the stored rows of <entity> (t_sim_vatinvoice -> sim_vatinvoice,
// t_sim_his_inv_data_imp_st -> sim_his_inv_data_imp_st), column fid for the id and f<field> for each scalar field (text, number,
// boolean, date). Columns f<name> that the statement names and no row holds are added empty (numeric where the statement sums
// them, text otherwise). After an update the changed values of the scalar fields are written back to the stored rows.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;

public final class DB {

    private static final Pattern TABLE = Pattern.compile("\\bt_(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN = Pattern.compile("\\bf(\\w+)\\b(?!\\s*\\()", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUMMED = Pattern.compile("\\b(sum|avg)\\s*\\(\\s*(\\w+\\.)?f(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(java.util.Arrays.asList("from", "false", "for", "full", "fetch"));

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * algoKey and route are ignored: every statement runs on a new in-memory H2 database built
     * from the store, while the platform runs it on the database that the route picks.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection conn = open(sql); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = fromSql(rs.getObject(i + 1));
                }
                rows.add(values);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /**
     * Only changed scalar values of rows already in the store are written back, so rows that the
     * statement inserts or deletes are lost, unlike an update on the platform database.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection conn = open(sql); PreparedStatement ps = prepare(conn, sql, params)) {
            int count = ps.executeUpdate();
            writeBack(conn, sql);
            return count;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value);
        }
        return ps;
    }

    /** A fresh private database holding the tables the statement names. */
    private static Connection open(String sql) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
        Set<String> named = new LinkedHashSet<>();
        Matcher c = COLUMN.matcher(sql);
        while (c.find()) {
            if (!KEYWORDS.contains(c.group().toLowerCase(Locale.ROOT))) {
                named.add(c.group(1).toLowerCase(Locale.ROOT));
            }
        }
        Set<String> summed = new LinkedHashSet<>();
        Matcher s = SUMMED.matcher(sql);
        while (s.find()) {
            summed.add(s.group(3).toLowerCase(Locale.ROOT));
        }
        Matcher t = TABLE.matcher(sql);
        Set<String> done = new LinkedHashSet<>();
        while (t.find()) {
            String entity = t.group(1).toLowerCase(Locale.ROOT);
            if (done.add(entity)) {
                fill(conn, entity, named, summed);
            }
        }
        return conn;
    }

    private static void fill(Connection conn, String entity, Set<String> named, Set<String> summed) throws SQLException {
        List<DynamicObject> rows = DataStore.select(entity, null);
        Map<String, String> types = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                String type = sqlType(e.getValue());
                if (type == null || "id".equals(e.getKey())) {
                    continue;
                }
                String known = types.get(e.getKey());
                if (known == null || "NULL".equals(known)) {
                    types.put(e.getKey(), type);
                } else if (!known.equals(type) && !"NULL".equals(type)) {
                    types.put(e.getKey(), "VARCHAR");
                }
            }
        }
        for (String field : named) {
            if (!"id".equals(field)) {
                types.putIfAbsent(field, summed.contains(field) ? "DECFLOAT" : "VARCHAR");
            }
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE \"T_" + entity.toUpperCase(Locale.ROOT) + "\" (\"FID\" BIGINT PRIMARY KEY");
        for (Map.Entry<String, String> e : types.entrySet()) {
            ddl.append(", \"F").append(e.getKey().toUpperCase(Locale.ROOT)).append("\" ")
                    .append("NULL".equals(e.getValue()) ? "VARCHAR" : e.getValue());
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        if (rows.isEmpty()) {
            return;
        }
        List<String> fields = new ArrayList<>(types.keySet());
        StringBuilder insert = new StringBuilder("INSERT INTO \"T_" + entity.toUpperCase(Locale.ROOT) + "\" VALUES (?");
        for (int i = 0; i < fields.size(); i++) {
            insert.append(", ?");
        }
        try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
            for (DynamicObject row : rows) {
                ps.setObject(1, DataStore.toLong(row.getPkValue()));
                for (int i = 0; i < fields.size(); i++) {
                    Object value = row.get(fields.get(i));
                    if (sqlType(value) == null) {
                        value = null;
                    } else if ("VARCHAR".equals(types.get(fields.get(i))) && value != null) {
                        value = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                    } else if (value instanceof Date) {
                        value = new java.sql.Timestamp(((Date) value).getTime());
                    }
                    ps.setObject(i + 2, value);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** The column type of a scalar value, "NULL" for null, null for values that are no scalar. */
    private static String sqlType(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof String || value instanceof Character) {
            return "VARCHAR";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return "DECFLOAT";
        }
        if (value instanceof Number) {
            return "BIGINT";
        }
        if (value instanceof Boolean) {
            return "BOOLEAN";
        }
        if (value instanceof Date) {
            return "TIMESTAMP";
        }
        return null;
    }

    private static Object fromSql(Object value) {
        if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() < 0) {
            return ((BigDecimal) value).setScale(0);
        }
        return value;
    }

    /** Writes the changed scalar values of the named tables back to the stored rows. */
    private static void writeBack(Connection conn, String sql) throws SQLException {
        Matcher t = TABLE.matcher(sql);
        Set<String> done = new LinkedHashSet<>();
        while (t.find()) {
            String entity = t.group(1).toLowerCase(Locale.ROOT);
            if (!done.add(entity)) {
                continue;
            }
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM \"T_" + entity.toUpperCase(Locale.ROOT) + "\"")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Object id = rs.getObject(1);
                    DynamicObject stored = DataStore.find(entity, id);
                    if (stored == null) {
                        continue;
                    }
                    Map<String, Object> changes = new LinkedHashMap<>();
                    for (int i = 2; i <= md.getColumnCount(); i++) {
                        String field = md.getColumnLabel(i).substring(1).toLowerCase(Locale.ROOT);
                        Object value = fromSql(rs.getObject(i));
                        Object old = stored.get(field);
                        if (!same(old, value)) {
                            changes.put(field, value);
                        }
                    }
                    if (!changes.isEmpty()) {
                        DataStore.setValues(entity, id, changes);
                    }
                }
            }
        }
    }

    private static boolean same(Object old, Object value) {
        if (old == null || value == null) {
            return old == value || value == null && sqlType(old) == null;
        }
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) value) == 0;
        }
        if (old instanceof Number && value instanceof Number) {
            return ((Number) old).longValue() == ((Number) value).longValue();
        }
        if (old instanceof Date && value instanceof Date) {
            return ((Date) old).getTime() == ((Date) value).getTime();
        }
        return old.toString().equals(value.toString());
    }
}
