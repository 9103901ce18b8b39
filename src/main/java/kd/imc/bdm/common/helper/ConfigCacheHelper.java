/*
 * Caches config values whose type and key are the same string. An unset value is cached as an
 * empty string, so a later call finds it in the cache instead of rereading the config.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 参数配置的缓存：配置类型与配置项同名的配置值
 */
public final class ConfigCacheHelper {

    private ConfigCacheHelper() {
    }

    public static String getCacheValue(String key) {
        String value = CacheHelper.get(key);
        if (value == null) {
            value = StringUtils.defaultString(ImcConfigUtil.getValue(key, key));
            CacheHelper.put(key, value);
        }
        return value;
    }
}
