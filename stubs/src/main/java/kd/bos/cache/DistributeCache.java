// Stand-in for the host platform's distributed cache: values kept in memory until their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<String, DistributeCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static DistributeCache region(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeCache());
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public String get(String key) {
        Object[] entry = values.get(key);
        return entry == null || (long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
    }
}
