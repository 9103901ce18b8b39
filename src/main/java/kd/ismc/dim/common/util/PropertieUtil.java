/*
 * Lists an entity's property names from EntityMetadataCache and joins them with commas for use as
 * a load field list, leaving out entry properties unless the caller asks for them.
 */
package kd.ismc.dim.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段工具
 */
public final class PropertieUtil {

    private PropertieUtil() {
    }

    /**
     * 实体的全部字段名，逗号分隔，用作加载数据的字段列表
     *
     * @param entityName 实体标识
     * @param withEntry 是否包含分录
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            // An EntryProp is left out when withEntry is false; every other property is kept
            // either way.
            if (withEntry || !(property instanceof EntryProp)) {
                names.add(property.getName());
            }
        }
        // Names keep the order of getProperties, and an entity with no kept properties gives an
        // empty string.
        return String.join(",", names);
    }
}
