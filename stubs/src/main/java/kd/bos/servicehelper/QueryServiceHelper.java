// Stand-in of the Kingdee platform (kd.bos): queries of the in-memory store, rows keyed by the selected expressions.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.host.Rows;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Rows.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Rows.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Rows.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Rows.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query rows as a DataSet whose fields are the selected expressions as written (or their aliases). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> fields = Rows.splitFields(selectFields);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            String[] parts = fields.get(i).split("(?i)\\s+as\\s+");
            names[i] = parts[parts.length - 1].trim();
        }
        return DataSet.of(names, Rows.query(entityName, selectFields, filters, orderBys, -1));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.exists(entityName, pk);
    }
}
