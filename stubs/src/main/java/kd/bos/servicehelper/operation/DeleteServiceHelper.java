// Stand-in of the Kingdee platform (kd.bos): deletes data rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : DataStore.select(entityName, filters)) {
            if (DataStore.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
    }
}
