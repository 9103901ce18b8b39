/*
 * Wraps the platform SaveServiceHelper with overloads for one object, an array or a list. The
 * array and list overloads never reach the platform when given null or an empty collection: save
 * then returns an empty array and update does nothing. The single-object forms always forward
 * their argument.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票云保存服务
 */
public class ImcSaveServiceHelper {

    /**
     * Unlike the collection overloads, a null argument here is still wrapped in a one-element
     * array and passed on.
     */
    public static Object[] save(DynamicObject dynamicObject) {
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    public static Object[] save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // An empty array is returned rather than null, so callers can loop over the result
            // without a check.
            return new Object[0];
        }
        return SaveServiceHelper.save(dynamicObjects);
    }

    public static Object[] save(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return new Object[0];
        }
        // The list is converted to a DynamicObject array because the platform save takes an array;
        // the zero-length argument only supplies the element type.
        return SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject dynamicObject) {
        SaveServiceHelper.update(dynamicObject);
    }

    public static void update(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    public static void update(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
    }
}
