// Stand-in of the Kingdee platform (kd.bos): one row of a DataSet, its values found by field name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        int index = meta.indexOf(field);
        return index < 0 ? null : values[index];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value instanceof Date ? new Date(((Date) value).getTime()) : null;
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            text.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
        }
        return text.append('}').toString();
    }
}
