// Stand-in of the Kingdee platform (kd.bos): an in-memory list of rows with named fields; each operation returns a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Rows;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    /** A DataSet of query rows (DynamicObjects keyed by the field names). */
    public static DataSet of(String[] fieldNames, List<DynamicObject> objects) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            Object[] values = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                values[i] = obj.get(fieldNames[i]);
            }
            rows.add(values);
        }
        return new DataSet(fieldNames, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    /**
     * Each call starts a new pass over all rows, apart from the cursor of next(), whereas a
     * platform DataSet can be read through only once and needs copy() to be read again.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * This does nothing here; on the platform, closing a DataSet frees what it holds.
     */
    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), new ArrayList<>(rows));
    }

    /** The number of rows with a value in the field (distinct values only if asked). */
    public int count(String field, boolean distinct) {
        int index = meta.indexOf(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            Object value = index < 0 ? null : row[index];
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    /** Keeps the rows that pass a filter given as QFilter.toString(). */
    public DataSet filter(String expression) {
        QFilter filter = QFilter.fromSerializedString(expression);
        String[] names = meta.getFieldNames();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject("dataset");
            for (int i = 0; i < names.length; i++) {
                obj.values().put(names[i], row[i]);
            }
            if (filter.test(obj)) {
                kept.add(row);
            }
        }
        return new DataSet(names, kept);
    }

    public DataSet select(String fields) {
        return select(new String[]{fields});
    }

    public DataSet select(String[] fields) {
        return select(Expr.parseAll(fields), this);
    }

    static DataSet select(List<Expr> exprs, Iterable<Row> source) {
        String[] names = new String[exprs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = exprs.get(i).name;
        }
        List<Object[]> result = new ArrayList<>();
        for (Row row : source) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = exprs.get(i).eval(row::get);
            }
            result.add(values);
        }
        return new DataSet(names, result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Sorts by "field [asc|desc]" items. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] words = item.trim().split("\\s+");
            int index = meta.indexOf(words[0]);
            Comparator<Object[]> c = (a, b) -> Rows.compare(a[index], b[index]);
            cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        return new DataSet(meta.getFieldNames(), sorted);
    }

    /** Appends the rows of the others (fields matched by position, or by name where the counts differ); null sets are skipped. */
    public DataSet union(DataSet... others) {
        String[] names = meta.getFieldNames();
        List<Object[]> all = new ArrayList<>(rows);
        for (DataSet other : others) {
            if (other == null) {
                continue;
            }
            String[] otherNames = other.meta.getFieldNames();
            for (Object[] row : other.rows) {
                if (otherNames.length == names.length) {
                    all.add(row);
                } else {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        int index = other.meta.indexOf(names[i]);
                        values[i] = index < 0 ? null : row[index];
                    }
                    all.add(values);
                }
            }
        }
        return new DataSet(names, all);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Row row : this) {
            text.append('\n').append(row);
        }
        return text.toString();
    }
}
