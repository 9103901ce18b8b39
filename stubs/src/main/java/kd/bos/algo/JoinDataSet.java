// Stand-in of the Kingdee platform (kd.bos): two DataSets joined on a pair of fields; select() names fields of either side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private DataSet result;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        List<Row> joined = new ArrayList<>();
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] ln = lm.getFieldNames();
        String[] rn = rm.getFieldNames();
        String[] names = new String[ln.length + rn.length];
        System.arraycopy(ln, 0, names, 0, ln.length);
        System.arraycopy(rn, 0, names, ln.length, rn.length);
        RowMeta meta = new RowMeta(names);
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                if (QFilter.same(l[lm.indexOf(leftField)], r[rm.indexOf(rightField)])) {
                    joined.add(new Row(meta, concat(l, r)));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                joined.add(new Row(meta, concat(l, new Object[rn.length])));
            }
        }
        result = DataSet.select(Expr.parseAll(fields), joined);
        return this;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public DataSet finish() {
        return result;
    }
}
