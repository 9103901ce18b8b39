/*
 * Forwards each put and get unchanged to the imc CacheHelper and keeps no state of its own, so
 * both modules read the same entries; the private constructor leaves only the static calls.
 */
package kd.ismc.dim.common.util;

/**
 * 键值缓存，带过期时间：与开票的缓存同一份（kd.imc.bdm.common.util.CacheHelper）
 */
public final class CacheHelper {

    private CacheHelper() {
    }

    /**
     * @param timeout 过期时间（秒）
     */
    public static void put(String key, String value, int timeout) {
        kd.imc.bdm.common.util.CacheHelper.put(key, value, timeout);
    }

    /**
     * @return 缓存值，不存在或已过期时为null
     */
    public static String get(String key) {
        return kd.imc.bdm.common.util.CacheHelper.get(key);
    }
}
