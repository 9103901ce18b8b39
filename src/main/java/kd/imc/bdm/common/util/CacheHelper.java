package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 键值缓存，带过期时间
 */
public final class CacheHelper {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    /**
     * 不过期，直到被移除
     */
    public static void put(String key, String value) {
        CACHE.put(key, new Entry(value, Long.MAX_VALUE));
    }

    /**
     * @param timeout 过期时间（秒）
     */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + timeout * 1000L));
    }

    /**
     * @return 缓存值，不存在或已过期时为null
     */
    public static String get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt <= System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
