/*
 * Converts objects to maps through fastjson and copies plain field values between dynamic objects.
 */
package kd.imc.sim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 对象与Map互转
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 按对象的属性转成Map（空值的属性不放入），null得到空Map
     */
    public static Map<String, Object> objectToMap(Object object) {
        if (object == null) {
            return new JSONObject();
        }
        // The conversion goes through a JSON string, so fastjson's serialisation rules apply: null
        // properties are omitted and nested objects become JSON objects.
        return JSON.parseObject(JSON.toJSONString(object));
    }

    /**
     * 按源单据的字段把值拷到目标单据（主键与分录除外）
     */
    public static void copyFields(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            // Skips the primary key and any entry collection, so only header-level values are
            // copied.
            if ("id".equals(name) || value instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(name, value);
        }
    }
}
