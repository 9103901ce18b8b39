// Stand-in of the Kingdee platform (kd.bos): the distributed cache of one region, kept in memory with expiry times.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    /** @param timeout seconds */
    public void put(String key, String value, int timeout) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    /** The value, or null when absent or expired. */
    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] <= System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public void remove(String key) {
        values.remove(key);
    }

    void clear() {
        values.clear();
    }
}
