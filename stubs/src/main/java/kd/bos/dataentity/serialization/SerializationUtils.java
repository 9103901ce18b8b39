// Stand-in of the Kingdee platform (kd.bos): JSON (de)serialization with fastjson; a DynamicObject is written as its field map.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class SerializationUtils {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).values()));
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        if (type == QFilter.class) {
            return (T) QFilter.fromSerializedString(text);
        }
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null ? null : JSON.parseArray(text, type);
    }
}
