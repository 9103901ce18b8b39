/*
 * Reads parameter rows of dim_param_config through BusinessDataServiceHelper, always filtered on
 * config_type. The one-argument getValue returns every key of that type as a map, and the
 * two-argument one returns a single value. Each call queries again, since nothing is cached here.
 */
package kd.ismc.dim.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取发票云参数配置(dim_param_config)
 */
public final class IsmcConfigUtil {

    private IsmcConfigUtil() {
    }

    /**
     * @return 该类型下的全部配置，配置项 -> 配置值
     */
    public static Map<String, String> getValue(String configType) {
        // Only config_key and config_value are loaded, which are the two fields the map needs.
        DynamicObject[] configs = BusinessDataServiceHelper.load("dim_param_config", "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray());
        // When two rows share a config_key, the later one in load order overwrites the earlier
        // one; no matching rows give an empty map, never null.
        Map<String, String> values = new HashMap<>(configs.length);
        for (DynamicObject config : configs) {
            values.put(config.getString("config_key"), config.getString("config_value"));
        }
        return values;
    }

    /**
     * @return 配置值，未配置时为null
     */
    public static String getValue(String configType, String configKey) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("dim_param_config", "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", configKey).toArray());
        return config == null ? null : config.getString("config_value");
    }
}
