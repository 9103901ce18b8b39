// Stand-in of the Kingdee platform (kd.bos): a DataSet grouped by fields, with the sums and counts to compute on finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Sums a field into a field of the same name. */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** Counts the rows of each group into the field "count". */
    public GroupbyDataSet count() {
        sums.add(null);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row[meta.indexOf(k)]);
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = Arrays.copyOf(key.toArray(), keys.length + sums.size());
                for (int i = 0; i < sums.size(); i++) {
                    out[keys.length + i] = sums.get(i) == null ? Long.valueOf(0L) : null;
                }
                groups.put(key, out);
            }
            for (int i = 0; i < sums.size(); i++) {
                int at = keys.length + i;
                if (sums.get(i) == null) {
                    out[at] = (Long) out[at] + 1;
                    continue;
                }
                Object value = row[meta.indexOf(sums.get(i))];
                if (value != null && !"".equals(value)) {
                    BigDecimal add = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                    out[at] = out[at] == null ? add : ((BigDecimal) out[at]).add(add);
                }
            }
        }
        String[] names = Arrays.copyOf(keys, keys.length + sums.size());
        for (int i = 0; i < sums.size(); i++) {
            names[keys.length + i] = sums.get(i) == null ? "count" : sums.get(i);
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
