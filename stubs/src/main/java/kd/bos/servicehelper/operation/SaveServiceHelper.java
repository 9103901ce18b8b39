// Stand-in of the Kingdee platform (kd.bos): writes data rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            DataStore.save((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
