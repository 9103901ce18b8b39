/*
 * Moves data between DynamicObject and Map, JSON, annotated beans and other DynamicObjects.
 * dynamicObject2JsonContainItems and json2DynamicObjectContainItems are a matching pair. Entry
 * collections become arrays and are rebuilt row by row, and base data is written as a reference
 * and reloaded by id. Dates go out as text and come back according to the field's property type or
 * the text's shape. Writing and copying both recurse into entry rows with the same id flag, so
 * nested rows obey it too.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 动态对象工具，成员继承自发票云公共的 {@link kd.ismc.dim.common.util.DynamicObjectUtil}
 * <p>
 * 与json互转时：分录为对象数组；基础资料为含实体标识(@entity)与id的对象；日期为 yyyy-MM-dd HH:mm:ss 文本
 */
public class DynamicObjectUtil extends kd.ismc.dim.common.util.DynamicObjectUtil {

    /**
     * Used both to write dates and to parse them back; isDateTime also relies on its 19-character
     * length.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String ENTITY_KEY = "@entity";

    /**
     * 对象是否有该字段
     */
    public static boolean checkDynamicObjectHasField(DynamicObject dynamicObject, String field) {
        // A null object gives false instead of throwing.
        return dynamicObject != null && dynamicObject.getDataEntityType().getProperties().containsKey(field);
    }

    /**
     * 对象的字段与值（不含分录，基础资料为对象本身）
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dynamicObject) {
        // Keeps the entity's property order; entry fields are left out, and other values are put
        // in as held.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                map.put(property.getName(), dynamicObject.get(property.getName()));
            }
        }
        return map;
    }

    /**
     * 每个对象转为Map（分录转为List），见 {@link #dynamicObject2Map(DynamicObject)}
     */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> dynamicObjects) {
        List<Map<String, Object>> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            list.add(dynamicObject2Map(dynamicObject));
        }
        return list;
    }

    /**
     * 对象（含分录）转为json，写入并返回传入的json
     */
    public static JSONObject dynamicObject2JsonContainItems(DynamicObject dynamicObject, JSONObject json) {
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object value = dynamicObject.get(field);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Each row becomes a new ordered JSONObject, recursing through nested entries.
                    rows.add(dynamicObject2JsonContainItems(row, new JSONObject(true)));
                }
                json.put(field, rows);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                JSONObject refJson = new JSONObject(true);
                // Only the entity name and key are written, so the reading side has to reload the
                // rest.
                refJson.put(ENTITY_KEY, ref.getDataEntityType().getName());
                refJson.put("id", ref.getPkValue());
                json.put(field, refJson);
            } else if (value instanceof Date) {
                // A new SimpleDateFormat is made for each value, since that class is not
                // thread-safe.
                json.put(field, new SimpleDateFormat(DATE_TIME_PATTERN).format((Date) value));
            } else {
                json.put(field, value);
            }
        }
        return json;
    }

    /**
     * json（含分录）写入对象
     *
     * @param withId 是否写入主键（对象与分录行的id）
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject dynamicObject, boolean withId) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // With withId false, id keys are skipped at every level, so new rows keep their own
            // keys.
            if ("id".equals(field) && !withId) {
                continue;
            }
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(field);
                // Existing rows are removed first, so the array replaces the entry; non-object
                // elements are skipped.
                rows.clear();
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        json2DynamicObjectContainItems((JSONObject) row, rows.addNew(), withId);
                    }
                }
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                // An object without @entity is ignored and the field keeps its value; with it, the
                // referenced row is loaded by id.
                if (ref.containsKey(ENTITY_KEY)) {
                    dynamicObject.set(field, BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString(ENTITY_KEY)));
                }
            } else if ("id".equals(field) && value != null) {
                // The key is converted through its text, so "123" and 123 both give 123L;
                // non-numeric text throws NumberFormatException.
                dynamicObject.set(field, Long.valueOf(value.toString()));
            } else {
                dynamicObject.set(field, toFieldValue(dynamicObject, field, value));
            }
        }
    }

    /**
     * 按对象已有字段的类型转换：日期文本转为日期，数字转为BigDecimal
     */
    private static Object toFieldValue(DynamicObject dynamicObject, String field, Object value) {
        IDataEntityProperty property = dynamicObject.getDataEntityType().getProperties().get(field);
        Class<?> type = property == null ? null : property.getPropertyType();
        // Text becomes a date when the property type is Date, or when the type is unknown or
        // Object and the text matches the pattern.
        if (value instanceof String && (type == Date.class || (type == null || type == Object.class) && isDateTime((String) value))) {
            return DateUtils.stringToDate((String) value, DATE_TIME_PATTERN);
        }
        if (value instanceof Number && type == BigDecimal.class) {
            // Going through toString keeps the decimal as printed, so a Double 0.1 becomes 0.1,
            // not its binary expansion.
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static boolean isDateTime(String value) {
        // The length check avoids parsing texts that cannot match; a null from stringToDate means
        // no match.
        return value.length() == DATE_TIME_PATTERN.length() && DateUtils.stringToDate(value, DATE_TIME_PATTERN) != null;
    }

    /**
     * json数组中的每个对象（含分录）转为该实体的新对象（不带主键）
     */
    public static List<DynamicObject> array2DynamicListContainItems(JSONArray array, String entityName) {
        List<DynamicObject> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Keys in the JSON are not written, so each new object keeps its own.
            json2DynamicObjectContainItems(array.getJSONObject(i), dynamicObject, false);
            list.add(dynamicObject);
        }
        return list;
    }

    /**
     * bean按字段上的 {@link BeanFieldAnnotation} 写入对象，返回该对象
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject dynamicObject) {
        Class<?> clazz = bean.getClass();
        // Walks up the class chain so inherited annotated fields count. Subclass fields are
        // written first, so a superclass field mapped to the same target overwrites them.
        while (clazz != null && clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                BeanFieldAnnotation beanField = field.getAnnotation(BeanFieldAnnotation.class);
                if (beanField == null) {
                    continue;
                }
                // Allows reading private fields; an access failure is rethrown unchecked.
                field.setAccessible(true);
                try {
                    dynamicObject.set(beanField.dynamicFiled(), field.get(bean));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return dynamicObject;
    }

    /**
     * 按同名字段拷贝
     *
     * @param withId 是否拷贝主键（对象与分录行的id）
     * @param withEntry 是否拷贝分录
     * @param withBaseData 是否拷贝基础资料字段
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean withId, boolean withEntry,
            boolean withBaseData) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object value = source.get(field);
            // Skipping id keeps the target's own key, in rows as well.
            if ("id".equals(field) && !withId) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (withEntry) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(field);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        // The target entry is cleared first. Nested calls always pass true, so
                        // once the top call allows entries, entries inside rows are copied too.
                        copyDynamicObject(row, rows.addNew(), withId, true, withBaseData);
                    }
                }
            } else if (value instanceof DynamicObject) {
                if (withBaseData) {
                    // The reference itself is set on the target, not a copy of it.
                    target.set(field, value);
                }
            } else {
                target.set(field, value);
            }
        }
    }
}
