/*
 * Static wrapper over one distributed cache region, imc_bdm_cache, shared by every caller, so keys
 * must not clash across features. Values are strings only.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 键值缓存，带过期时间
 */
public final class CacheHelper {

    /**
     * Created once when the class loads and reused by every method.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc_bdm_cache");

    private CacheHelper() {
    }

    /**
     * 不过期，直到被移除
     */
    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /**
     * @param timeout 过期时间（秒）
     */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, value, timeout);
    }

    /**
     * @return 缓存值，不存在或已过期时为null
     */
    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
