package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票云保存服务
 */
public class ImcSaveServiceHelper {

    public static void update(DynamicObject dynamicObject) {
        SaveServiceHelper.update(dynamicObject);
    }

    public static void update(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        SaveServiceHelper.update(dynamicObjects);
    }
}
