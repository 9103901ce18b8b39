/*
 * Reads parameter values from the config entity by configuration type and key. Callers can load a
 * whole type once into a map and then pick keys from it with the varargs getValue. They can also
 * look up a single key, optionally falling back to a default supplied by the enum.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 读取开票参数配置(bdm_param_config：配置类型、配置项、配置值)
 */
public final class ImcConfigUtil {

    private static final String CONFIG_ENTITY = "bdm_param_config";

    private ImcConfigUtil() {
    }

    /**
     * @return 该类型下的全部配置，配置项 -> 配置值
     */
    public static Map<String, String> getValue(String configType) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray());
        Map<String, String> values = new HashMap<>(configs.length);
        for (DynamicObject config : configs) {
            // If a type holds the same key twice, the row loaded last wins.
            values.put(config.getString("config_key"), config.getString("config_value"));
        }
        return values;
    }

    /**
     * @return 配置值，未配置时为null
     */
    public static String getValue(String configType, String configKey) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY, "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", configKey).toArray());
        // A missing row yields null; a value that is present but blank is returned as it is.
        return config == null ? null : config.getString("config_value");
    }

    /**
     * @return 配置值，未配置时为该配置项的默认值
     */
    public static String getValue(CacheKeyEnum cacheKey) {
        String value = getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
        // Blank counts as unset here, so an empty configured value still yields the default.
        return StringUtils.isBlank(value) ? cacheKey.getDefaultValue() : value;
    }

    /**
     * 依次取各配置项，返回第一个有值的；都没有值时为null
     *
     * @param values 某配置类型下的全部配置
     */
    public static String getValue(Map<String, String> values, String... configKeys) {
        // Keys are tried in the given order; e.g. keys (a, b) with a blank and b set returns the
        // value of b.
        for (String configKey : configKeys) {
            String value = values.get(configKey);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
